/*
 * Process-wide singleton that holds state shared across activities: the two subscription product
 * details that BaseBillingActivity fills in, a pack id and a temporary file, plus two executors
 * for background work. Only getInstance is synchronized.
 */
package fenlario.com.stickers;

import com.android.billingclient.api.ProductDetails;

import java.io.File;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class BillingManager
{
    private Executor fixedExecutor;
    private Executor cachedExecutor;
    private static BillingManager instance;
    private File tempFile;
    private ProductDetails option1Details;
    private ProductDetails option2Details;
    private String packId;

    private BillingManager()
    {
        cachedExecutor = Executors.newCachedThreadPool();
        // At most three tasks run at once on the fixed pool, and more wait in its queue. The
        // cached pool starts threads as needed, so runAsync tasks do not queue behind other tasks.
        fixedExecutor = Executors.newFixedThreadPool(3);
    }

    /**
     * Lazy creation under the class lock, so concurrent first calls get the same instance.
     */
    public static synchronized BillingManager getInstance()
    {
        if (instance == null)
        {
            instance = new BillingManager();
        }

        return instance;
    }

    public void runAsync(Runnable runnable)
    {
        cachedExecutor.execute(runnable);
    }

    public void runOnFixedPool(Runnable runnable)
    {
        fixedExecutor.execute(runnable);
    }

    public File getTempFile()
    {
        return tempFile;
    }

    public ProductDetails getOption1Details()
    {
        return option1Details;
    }

    public ProductDetails getOption2Details()
    {
        return option2Details;
    }

    public String getPackId()
    {
        return packId;
    }

    public boolean hasProductDetails()
    {
        // True only after both product queries have stored a result.
        return option1Details != null && option2Details != null;
    }

    public void setTempFile(File tempFile)
    {
        this.tempFile = tempFile;
    }

    public void setOption1Details(ProductDetails option1Details)
    {
        // Null is ignored, so a later failed query cannot erase details stored earlier.
        if (option1Details != null)
        {
            this.option1Details = option1Details;
        }
    }

    public void setOption2Details(ProductDetails option2Details)
    {
        if (option2Details != null)
        {
            this.option2Details = option2Details;
        }
    }

    public void setPackId(String packId)
    {
        this.packId = packId;
    }
}
