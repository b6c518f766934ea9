package dcv.sm.dao.ignite;

import dcv.sm.dao.DistributedDao;

import java.util.Collection;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.cache.Cache;

import org.apache.ignite.cache.CachePeekMode;

/**
 * Base of the DAOs whose items are handled by the node that is primary for them.
 *
 * @param <T> the item object
 */
public abstract class BaseDistributedDao<T> extends BaseDaoIgnite<T> implements DistributedDao<T> {

    @Override
    public Collection<T> getAllNodeLocal() {
        return StreamSupport.stream(getCache().localEntries(CachePeekMode.PRIMARY).spliterator(), false)
                .map(Cache.Entry::getValue)
                .collect(Collectors.toList());
    }

    @Override
    public long getLocalCount() {
        return getCache().localSizeLong(CachePeekMode.PRIMARY);
    }
}
