package y4;

/**
 * What is shared.
 */
public enum ShareType {
    text, url, image, emoji
}
