/*
 * Collects one entry per keystore and certificate alias with the days left until that certificate
 * expires, and lets callers read the entries, check whether any exist, or empty them before the
 * next collection round.
 */
package dcv.sm.metrics;

import java.util.ArrayList;
import java.util.List;

public class CertificateStats
{
    /**
     * Entries keep insertion order, and duplicate keystore and alias pairs are stored as separate
     * items.
     */
    private final List<CertificateStatItem> mCertificateStatItems = new ArrayList<>();

    public void addCertificateStatItem(String keystoreName, String certificateAlias, double daysUntilExpiry)
    {
        mCertificateStatItems.add(new CertificateStatItem(keystoreName, certificateAlias, daysUntilExpiry));
    }

    public List<CertificateStatItem> getCertificateStatItems()
    {
        // Returns the internal list itself, so changes made through it affect this object.
        return mCertificateStatItems;
    }

    public void reset()
    {
        // After clearing, containsItems returns false until another item is added.
        mCertificateStatItems.clear();
    }

    public boolean containsItems()
    {
        return !mCertificateStatItems.isEmpty();
    }

    public static class CertificateStatItem
    {
        private final String mKeystoreName;
        private final String mCertificateAlias;
        private final double mDaysUntilExpiry;

        /**
         * Values are stored as given, without null or range checks.
         */
        public CertificateStatItem(String keystoreName, String certificateAlias, double daysUntilExpiry)
        {
            mKeystoreName = keystoreName;
            mCertificateAlias = certificateAlias;
            mDaysUntilExpiry = daysUntilExpiry;
        }

        public String getKeystoreName()
        {
            return mKeystoreName;
        }

        public String getCertificateAlias()
        {
            return mCertificateAlias;
        }

        public double getDaysUntilExpiry()
        {
            return mDaysUntilExpiry;
        }
    }
}
