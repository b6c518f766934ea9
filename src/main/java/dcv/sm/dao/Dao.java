package dcv.sm.dao;

import java.util.Collection;
import java.util.Optional;
import java.util.Set;

/**
 * @param <T> the item object
 */
public interface Dao<T> {

  /**
   * Gets items based on the given id
   *
   * @param id the item id
   * @return Optional.empty() if no items were found
   */
  Optional<T> get(String id);

  /**
   * Get items from a set of keys
   *
   * @param keys the item helper object
   * @return the collection of items
   */
  Collection<T> getByKeys(Set<String> keys);

  /**
   * Remove items based on the given id
   *
   * @param id the item id
   */
  void remove(String id);

  /**
   * Remove items from a set of keys
   *
   * @param keys the item helper object
   */
  void removeByKeys(Set<String> keys);
}
