/*
 * Hands out SynchronizerWorker instances through a lazily created singleton manager. Outside MCS
 * mode every caller shares one worker, while in MCS mode one worker is kept per MBE name reported
 * by Platform and reused on later calls.
 */
package oracle.cloud.mobile.sync.internal;

import java.util.HashMap;
import java.util.Map;

import oracle.cloud.mobile.sync.internal.concrete.Platform;

 public class SynchronizerWorkerManager
{
  private static SynchronizerWorkerManager manager = null;
  
  private SynchronizerWorker nonMCSSynchronizer = null;
  
  private Map synchronizerMap = new HashMap();
  
  public static synchronized SynchronizerWorkerManager getManager()
  {
    if (manager == null)
    {
      manager = new SynchronizerWorkerManager();
    }
    
    return manager;
  }
  
  private SynchronizerWorkerManager(){}
  
  public synchronized SynchronizerWorker getSynchronizerWorker()
  {
    if (!Platform.getInstance().isInMCSMode())
    {
      if (null == nonMCSSynchronizer)
      {
        nonMCSSynchronizer = new SynchronizerWorker();
      }

      return nonMCSSynchronizer;
    }
    
    String mbeName = Platform.getInstance().getMBEName();
    
    // Both methods are synchronized, which guards the plain HashMap; a null MBE name is a legal
    // HashMap key and gets its own worker.
    if (!synchronizerMap.containsKey(mbeName))
    {
    	synchronizerMap.put(mbeName, new SynchronizerWorker());
    }
    
    return (SynchronizerWorker)synchronizerMap.get(mbeName);
  }
}
