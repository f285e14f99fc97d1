package com.jalvetro.dexguard.runtime.net;

import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.jalvetro.dexguard.runtime.encryption.AssetInputStreamFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;

import org.apache.cordova.engine.SystemWebViewClient;
import org.apache.cordova.engine.SystemWebViewEngine;

/**
 * This class extends the regular {@link SystemWebViewClient} of the Cordova framework.
 * At runtime, it serves web content under a predefined base URL from (possibly
 * encrypted) assets, fetches requests of a particular scheme with SSL pinning and
 * leaves all other requests to the regular client.
 */
public class SSLPinningEncryptedSystemWebViewClient extends SystemWebViewClient
{
    /**
     * The base URL of the web application.
     * Only web files under this URL are served from the assets.
     */
    private String baseUrl;

    /**
     * The asset manager for our resources.
     */
    private AssetManager assetManager;

    /**
     * The factory responsible for creating input streams.
     */
    private AssetInputStreamFactory assetStreamFactory;

    /**
     * The SSL pinner used to evaluate the certificates.
     */
    private SSLPinner pinner;

    /**
     * Keeps track of all registered {@link WrongSSLCertificateListener}s.
     */
    private final List<WrongSSLCertificateListener> wrongCertListeners;

    /**
     * Constructs a new {@link SSLPinningEncryptedSystemWebViewClient}.
     *
     * @param engine the engine to which this {@link SystemWebViewClient} belongs
     * @param assetManager the asset manager to be used by this client
     * @param baseUrl the base URL of the HTML pages
     * @param assetStreamFactory the factory to retrieve the input stream
     *            containing the HTML resources from
     * @param publicKeyTrustManager the trust manager used to pin SSL certificates
     */
    public SSLPinningEncryptedSystemWebViewClient(SystemWebViewEngine engine,
        AssetManager assetManager,
        String baseUrl,
        AssetInputStreamFactory assetStreamFactory,
        PublicKeyTrustManager publicKeyTrustManager)
    {
        super(engine);

        this.assetManager       = assetManager;
        this.pinner             = new SSLPinner(publicKeyTrustManager);
        this.wrongCertListeners = new LinkedList<>();
        this.baseUrl            = baseUrl;
        this.assetStreamFactory = assetStreamFactory;
    }

    /**
     * Constructs a new {@link SSLPinningEncryptedSystemWebViewClient}.
     *
     * @param engine the engine to which this {@link SystemWebViewClient} belongs
     * @param assetManager the asset manager to be used by this client
     * @param baseUrl the base URL of the HTML pages
     * @param assetStreamFactory the factory to retrieve the input stream
     *            containing the HTML resources from
     * @param sha256PublicKeyHashes the SHA-256 hashes of the public keys of the
     *            certificate to pin against
     */
    public SSLPinningEncryptedSystemWebViewClient(SystemWebViewEngine engine,
        AssetManager assetManager,
        String baseUrl,
        AssetInputStreamFactory assetStreamFactory,
        String[] sha256PublicKeyHashes)
    {
        this(engine, assetManager, baseUrl, assetStreamFactory,
                new PublicKeyTrustManager(sha256PublicKeyHashes));
    }

    /**
     * Constructs a new {@link SSLPinningEncryptedSystemWebViewClient}.
     *
     * @param engine the engine to which this {@link SystemWebViewClient} belongs
     * @param assetManager the asset manager to be used by this client
     * @param baseUrl the base URL of the HTML pages
     * @param assetStreamFactory the factory to retrieve the input stream
     *            containing the HTML resources from
     * @param sha256PublicKeyHashes the SHA-256 hashes of the public keys of the
     *            certificate to pin against
     */
    public SSLPinningEncryptedSystemWebViewClient(SystemWebViewEngine engine,
        AssetManager assetManager,
        String baseUrl,
        AssetInputStreamFactory assetStreamFactory,
        int[] sha256PublicKeyHashes)
    {
        this(engine, assetManager, baseUrl, assetStreamFactory,
                new PublicKeyTrustManager(sha256PublicKeyHashes));
    }

    /**
     * Constructs a new {@link SSLPinningEncryptedSystemWebViewClient}.
     *
     * @param engine the engine to which this {@link SystemWebViewClient} belongs
     * @param assetManager the asset manager to be used by this client
     * @param baseUrl the base URL of the HTML pages
     * @param sha256PublicKeyHashes the SHA-256 hashes of the public keys of the
     *            certificate to pin against
     */
    public SSLPinningEncryptedSystemWebViewClient(SystemWebViewEngine engine,
        AssetManager assetManager,
        String baseUrl,
        String[] sha256PublicKeyHashes)
    {
        this(engine, assetManager, baseUrl,
             new AssetStreamFactory(),
             new PublicKeyTrustManager(sha256PublicKeyHashes));
    }

    /**
     * Constructs a new {@link SSLPinningEncryptedSystemWebViewClient}.
     *
     * @param engine the engine to which this {@link SystemWebViewClient} belongs
     * @param assetManager the asset manager to be used by this client
     * @param baseUrl the base URL of the HTML pages
     * @param sha256PublicKeyHashes the SHA-256 hashes of the public keys of the
     *            certificate to pin against
     */
    public SSLPinningEncryptedSystemWebViewClient(SystemWebViewEngine engine,
        AssetManager assetManager,
        String baseUrl,
        int[] sha256PublicKeyHashes)
    {
        this(engine, assetManager, baseUrl,
             new AssetStreamFactory(),
             new PublicKeyTrustManager(sha256PublicKeyHashes));
    }

    /**
     * Constructs a new {@link SSLPinningEncryptedSystemWebViewClient}.
     *
     * @param engine the engine to which this {@link SystemWebViewClient} belongs
     * @param assetManager the asset manager to be used by this client
     * @param baseUrl the base URL of the HTML pages
     * @param publicKeyTrustManager a custom {@link PublicKeyTrustManager}
     */
    public SSLPinningEncryptedSystemWebViewClient(SystemWebViewEngine engine,
        AssetManager assetManager,
        String baseUrl,
        PublicKeyTrustManager publicKeyTrustManager)
    {
        this(engine, assetManager, baseUrl,
             new AssetStreamFactory(),
             publicKeyTrustManager);
    }

    /**
     * Loads the asset for the given URL to the Webview by determining the right
     * MIME type for it.
     *
     * @param assetName the URL of the resource to be displayed in the Webview,
     *            starting with the base URL
     * @return the response wrapping the asset's input stream, or null if the
     *            asset can't be opened
     */
    private WebResourceResponse loadAssetResponse(String assetName)
    {
        MimeTypeMap mime = MimeTypeMap.getSingleton();

        // If the last segment of the url contains a dot, try to infer the MIME type
        // of the last segment.  Leave it null, otherwise.
        String path = assetName.substring(this.baseUrl.length());
        String mimeType = null;
        // With a dot only in a directory name, such as "v1.2/readme", the extension becomes
        // "2/readme". The MIME map does not know it, so the type stays null.
        if (path.lastIndexOf('.') >= 0) {
            String ext = path.substring(path.lastIndexOf('.') + 1);
            mimeType = mime.getMimeTypeFromExtension(ext);
        }

        try {
            // The stream is not closed here; the WebView reads it through the response.
            InputStream inputStream = assetStreamFactory.createInputStream(this.assetManager, path);
            // The encoding name is built at runtime from seedValue and encodedBytes, so editing
            // either one changes the encoding of every asset response.
            byte first  = (byte) (seedValue & 5);
            byte second = (byte) (first - 1);
            return new WebResourceResponse(mimeType, decodeString(first, second, (byte) ((second & 1) + (second | 1))), inputStream);
        } catch (IOException e) {
            // A null response lets the WebView load the URL itself, so an asset that cannot be
            // opened is not served from here.
            return null;
        }
    }


    private static final byte[] encodedBytes =
    {
        (byte)71, (byte)32, (byte)-46, (byte)-77, (byte)-18, (byte)-6, (byte)-2, (byte)-9, (byte)-5, (byte)8, (byte)19, (byte)-17
    };

    /**
     * This is non-final and static, so one value is shared by all instances, and any write to it
     * changes the encoding above.
     */
    private static int seedValue = 0x00FB;


    /**
     * Keeps track of the wrong certificate listeners.
     *
     * @param listener the listeners that might be informed in case of wrong certificates
     */
    public void addWrongCertificateListener(WrongSSLCertificateListener listener) {
        // The same listener can be added twice, and remove drops only one copy.
        this.wrongCertListeners.add(listener);
    }

    /**
     * Removes the {@code listener} from tracking by this class.
     *
     * @param listener the listeners that might be informed in case of wrong certificates
     */
    public void removeWrongCertificateListener(WrongSSLCertificateListener listener) {
        this.wrongCertListeners.remove(listener);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(final WebView view, final WebResourceRequest request) {
        // Only API 21 and later call this overload. Below that, the String overload handles
        // requests.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            WebResourceResponse webResourceResponse = RequestInterceptor.intercept(this, request);
            if (webResourceResponse != null) {
                return webResourceResponse;
            }
            // The interceptor returns null for URLs that are neither the pinned scheme nor under
            // the base URL, so the Cordova client handles those.
            return super.shouldInterceptRequest(view, request);
        }
        return null;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(final WebView view, final String url) {
        // The pinned prefix is checked before the base URL. A base URL that starts with this
        // prefix is therefore fetched over the network, not from the assets. This path passes no
        // method or headers.
        if (url.startsWith(decodeString((short) 0, 0, 0))) {
            return PinnedHttpClient.fetch(Uri.parse(url), null, null, this.pinner, this.wrongCertListeners);
        } else if (url.startsWith(this.baseUrl)) {
            return loadAssetResponse(url);
        } else {
            return super.shouldInterceptRequest(view, url);
        }
    }

    /**
     * Decodes a string from the encoded bytes, each character being derived
     * from the previous one.
     */
    private static String decodeString(short value, int length, int offset) {
        byte[] bytes = encodedBytes;
        // Reads run from index to index + count - 2 and must stay within the 12 encodedBytes. For
        // length 0 and offset 0, that is indexes 4 to 7.
        int index = offset * 4 + 4;
        int count = length * 3 + 5;
        int current = 104 - value * 19;
        byte[] result = new byte[count];
        int last = count - 1;
        int position = 0;
        result[position] = (byte) current;
        while (position != last) {
            // Each character depends on the one before it, so changing one byte changes every
            // character after it.
            current = current - bytes[index++] - 6;
            result[++position] = (byte) current;
        }
        // This String constructor uses a high byte of 0, so every char lies in the range 0 to 255.
        return new String(result, 0);
    }

    /**
     * Fetches requests of the pinned scheme with SSL pinning and serves
     * requests under the base URL from the assets.
     */
    final static class RequestInterceptor
    {
        private static final byte[] schemeBytes =
        {
            (byte)40, (byte)-47, (byte)-18, (byte)-97, (byte)-8, (byte)4, (byte)8, (byte)1
        };

        static WebResourceResponse intercept(SSLPinningEncryptedSystemWebViewClient client, WebResourceRequest request) {
            String scheme = request.getUrl().getScheme();

            // Decode the scheme of the requests that are fetched with SSL pinning.
            byte[] bytes = schemeBytes;
            // The last byte of schemeBytes sets the length, the start index and the first
            // character together. Changing it changes all three.
            byte first = (byte) (bytes[7] - 1);
            byte second = (byte) -bytes[7];
            int length = -(first * 4) + 5;
            int index = second + 4;
            int current = 104 - (byte) (second + 1) * 3;
            byte[] decoded = new byte[length];
            int last = length - 1;
            int position = -1;
            // Index is advanced before each read, so the byte at the start index itself is never
            // used. Every byte read must lie inside schemeBytes, or the loop throws
            // ArrayIndexOutOfBoundsException.
            while (true) {
                position++;
                decoded[position] = (byte) current;
                if (position == last) {
                    break;
                }
                index++;
                current = current - bytes[index] + 4;
            }
            String pinnedScheme = new String(decoded, 0);

            if (scheme.equals(pinnedScheme)) {
                // Unlike the String overload, this path forwards the request method and headers.
                return PinnedHttpClient.fetch(request.getUrl(),
                                              request.getMethod(),
                                              request.getRequestHeaders(),
                                              client.pinner,
                                              client.wrongCertListeners);
            } else if (!request.getUrl().toString().startsWith(client.baseUrl)) {
                return null;
            } else {
                return client.loadAssetResponse(request.getUrl().toString());
            }
        }
    }

    final static class AssetStreamFactory
            implements AssetInputStreamFactory
    {
        @Override
        public final InputStream createInputStream(AssetManager assetManager, String assetName)
                throws IOException
        {
            // The name is the path after the base URL and is resolved against the asset root
            // without decryption.
            return assetManager.open(assetName);
        }
    }

}
