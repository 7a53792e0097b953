/**
 * The type of GameCanvas.loader, which the loading bar drops once progress reaches 100. Nothing
 * creates one, and no member is used.
 */
public final class Loader {
}
