// Size of the highlighted banner on the More games screen.
final class BannerBox {
    static int left;
    static int top;
    static int width;
    static int height;
}
