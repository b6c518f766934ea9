package dcv.sm.dao;

import java.util.Collection;

public interface DistributedDao<T> {

  /**
   * Get all the rows for the local node
   *
   * @return return the Items
   */
  Collection<T> getAllNodeLocal();

  /**
   * Get the local item count
   *
   * @return return the Item count
   */
  long getLocalCount();

}
