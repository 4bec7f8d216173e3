/*
 * Builds androidx Pools.Pool objects that create a fresh instance when the base pool is empty and
 * reset an object as it goes back. FactoryPool wraps a base pool with a Creator and a Resetter. It
 * also flips the ReleaseGuard of Poolable objects, so checkNotReleased throws between release and
 * the next acquire. synchronizedPool uses a resetter that does nothing, while listPool clears each
 * list on release.
 */
package app.pool;

import android.util.Log;

import androidx.core.util.Pools;

import java.util.ArrayList;
import java.util.List;

public abstract class PoolFactory
{
    /**
     * Shared resetter that returns objects unchanged.
     */
    private static final Resetter NO_OP_RESETTER = new Resetter<Object>()
    {
        public void reset(Object paramAnonymousObject) {}
    };
    
    private static Pools.Pool withDefaultResetter(Pools.Pool paramPool, Creator paramCreator)
    {
        return createPool(paramPool, paramCreator, defaultResetter());
    }

  private static Pools.Pool createPool(Pools.Pool paramPool, Creator paramCreator, Resetter paramResetter)
  {
    return new FactoryPool(paramPool, paramCreator, paramResetter);
  }
  
  private static Resetter defaultResetter()
  {
    return NO_OP_RESETTER;
  }
  
  public static Pools.Pool synchronizedPool(int paramInt, Creator paramCreator)
  {
    // paramInt is the capacity; SynchronizedPool guards acquire and release with a lock.
    return withDefaultResetter(new Pools.SynchronizedPool(paramInt), paramCreator);
  }

  public static Pools.Pool listPool()
  {
    // Capacity 20 by default.
    return listPool(20);
  }

  public static Pools.Pool listPool(int size)
  {
    return createPool(
      new Pools.SynchronizedPool(size), 
      new Creator<List>()
      {
       
        public List create()
        {
          return new ArrayList();
        }
      }, 
      new Resetter<List>()
      {
          
        public void reset(List paramAnonymousList)
        {
          clearList(paramAnonymousList);
        }
        
          public void clearList(List paramAnonymousList)
        {
          paramAnonymousList.clear();
        }
      });
  }

  public static abstract interface Creator<T>
  {
    public abstract T create();
  }

  public static abstract interface Poolable
  {
    public abstract ReleaseGuard releaseGuard();
  }

  public static abstract interface Resetter<T>
  {
    public abstract void reset(T paramT);
  }

  private static final class FactoryPool<T> implements Pools.Pool
  {
    private final Pools.Pool pool;
    private final PoolFactory.Creator creator;
    private final PoolFactory.Resetter resetter;

    FactoryPool(Pools.Pool paramT, PoolFactory.Creator paramCreator, PoolFactory.Resetter paramResetter)
    {
      this.pool = paramT;
      this.creator = paramCreator;
      this.resetter = paramResetter;
    }
    
    public Object acquire()
    {
        // An empty base pool returns null, the cue to create a new instance.
        Object localObject = pool.acquire();
      
        if (localObject == null)
        {
            localObject = creator.create();
            // Priority 2 is Log.VERBOSE, so creation is logged only when that level is enabled for
            // the tag.
            if (Log.isLoggable("FactoryPools", 2)) {
                Log.v("FactoryPools", "Created new " + localObject.getClass());
          }
        }
      
        // A reused or new Poolable is marked live before it is handed out.
        if ((localObject instanceof PoolFactory.Poolable)) {
            ((PoolFactory.Poolable)localObject).releaseGuard().setReleased(false);
      }
      return (T)localObject;
    }
    
    public boolean release(Object paramObject)
    {
      // The guard is marked and the object reset before the base release. A full SynchronizedPool
      // returns false and the reset object is then dropped.
      if ((paramObject instanceof PoolFactory.Poolable)) {
          ((PoolFactory.Poolable)paramObject).releaseGuard().setReleased(true);
      }
      resetter.reset(paramObject);
      return pool.release(paramObject);
    }
  }
}
