package dcv.sm.dao;

import dcv.sm.model.SoftwareStatement;

import java.util.Collection;

/**
 * Interface for the Software Statement table
 */
public interface SoftwareStatementDao extends Dao<SoftwareStatement> {

    /**
     * Add the Software Statement to the repository
     *
     * @param softwareStatement the software statement to add
     */
    void add(SoftwareStatement softwareStatement);

    /**
     * Add Software Statement to the repository if not already present.
     * @param softwareStatement the software statement to add
     * @return true if the Software Statement was added, false otherwise.
     */
    boolean addIfAbsent(SoftwareStatement softwareStatement);

    /**
     * Get All Software Statements
     *
     * @return the Collection of software statement
     */
    Collection<SoftwareStatement> getAll();
}
