package app.signature;

import com.bumptech.glide.load.Key;

import java.security.MessageDigest;

/**
 * An empty implement of {@link Key} used in cases where we don't have anything to
 * add to the key.
 */
public final class EmptySignature implements Key {

  /**
   * The constructor is private, so this is the only instance and identity equality is enough.
   */
  private static final EmptySignature INSTANCE = new EmptySignature();

  private EmptySignature() { }

  /** Returns a {@link EmptySignature} instance. */
  public static EmptySignature obtain() {
    return INSTANCE;
  }

  /**
   * Adds no bytes, leaving the digest unchanged.
   */
  @Override
  public void updateDiskCacheKey(MessageDigest messageDigest) {
    // Do nothing.
  }

  @Override
  public String toString() {
    return "EmptySignature";
  }
}
