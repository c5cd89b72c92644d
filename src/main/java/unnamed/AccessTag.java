package unnamed;

/**
 * Has no members. Sprite and Court accept it but never read it.
 */
public final class AccessTag
{
    // only to provide package-private accessor
}
