package tennis.ads

/** A rectangle on screen in pixels: its top-left corner and its size. */
data class LayoutBox(val left: Int, val top: Int, val width: Int, val height: Int)
