/*
 * Empty class: it declares no fields or methods and so carries no data.
 */
package app.twitch;

public final class ImageSet {
}
