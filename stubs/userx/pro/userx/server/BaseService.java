// Stands in for the UserX SDK's upload worker base (pro.userx, not served by the registry): a WorkManager
// Worker with the TLS contexts for its connections and a JSON mapper.
package pro.userx.server;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;

import userx.JsonMapper;

public abstract class BaseService extends Worker {
    /** For the event, icon and crash uploads. */
    protected final SSLContext sslContext;
    /** For the session uploads. */
    protected final SSLContext sessionSslContext;
    protected final JsonMapper jsonParser = new JsonMapper();

    public BaseService(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
        sslContext = defaultContext();
        sessionSslContext = sslContext;
    }

    private static SSLContext defaultContext() {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, null, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
