/*
 * Flag a pooled object checks, throwing IllegalStateException once it has been released.
 * setReleased is package-private, and the private constructor leaves GuardImpl as the only
 * subclass.
 */
package app.pool;

public abstract class ReleaseGuard
{
  public static ReleaseGuard create()
  {
    return new GuardImpl();
  }
  
  private ReleaseGuard() {}
  
  abstract void setReleased(boolean paramBoolean);
  
  public abstract void checkNotReleased();
  
  private static class GuardImpl
    extends ReleaseGuard
  {
    /**
     * volatile, so a release on one thread is seen by checks on another.
     */
    private volatile boolean released;
    
    GuardImpl() {}
    
    public void setReleased(boolean flag)
    {
      this.released = flag;
    }
    
    public void checkNotReleased()
    {
      if (this.released) {
        throw new IllegalStateException("Already released");
      }
    }
  }
}
