// Place and width of the two highlighted banners on the More games screen: the offer's at the
// bottom and the download's in the middle.
final class BannerBox {
    /**
     * Left edge and width of each banner, bottom pair first.
     */
    static int bottomLeft;
    static int middleLeft;
    static int bottomWidth;
    static int middleWidth;
}
