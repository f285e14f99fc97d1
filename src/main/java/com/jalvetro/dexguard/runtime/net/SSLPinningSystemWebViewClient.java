package com.jalvetro.dexguard.runtime.net;

import android.net.Uri;
import android.os.Build;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.util.LinkedList;
import java.util.List;

import org.apache.cordova.engine.SystemWebViewClient;
import org.apache.cordova.engine.SystemWebViewEngine;

/**
 * This SystemWebViewClient makes sure that the web view is aware of SSL pinning.
 */
public class SSLPinningSystemWebViewClient
extends SystemWebViewClient
{
    /*
     * Encoded URL prefix of the requests that are handled with SSL pinning.
     */
    private static final byte[] encodedUrlPrefix = { 64, 23, 51, -38, 8, (byte) 252, (byte) 248, (byte) 255 };

    /**
     * The same list object is passed to every pinned request, so listeners added or removed later
     * affect only requests started after the change.
     */
    private final List<WrongSSLCertificateListener> wrongCertificateListeners = new LinkedList<WrongSSLCertificateListener>();
    private SSLPinner                               sslPinner;

    public SSLPinningSystemWebViewClient(SystemWebViewEngine engine, int[] hashes)
    {
        // Every constructor ends in the trust-manager one, so both interception paths share a
        // single SSLPinner.
        this(engine, new PublicKeyTrustManager(hashes));
    }
    
    public SSLPinningSystemWebViewClient(SystemWebViewEngine engine, String[] hashes)
    {
        this(engine, new PublicKeyTrustManager(hashes));
    }
    
    public SSLPinningSystemWebViewClient(SystemWebViewEngine engine, PublicKeyTrustManager trustManager)
    {
        super(engine);
        
        sslPinner = new SSLPinner(trustManager);
    }
    
    /**
     * Adds a listener for wrong certificates.
     */
    public void addWrongCertificateListener(WrongSSLCertificateListener wrongCertificateListener)
    {
        wrongCertificateListeners.add(wrongCertificateListener);
    }

    
    /**
     * Removes a listener for wrong certificates.
     */
    public void removeWrongCertificateListener(WrongSSLCertificateListener wrongCertificateListener)
    {
        wrongCertificateListeners.remove(wrongCertificateListener);
    }
    

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request)
    {

        // WebResourceRequest exists only from Lollipop on; below that, null lets the web view load
        // the request itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            WebResourceResponse response;

            response = RequestInterceptor.interceptRequest(this, request);
            // Null from the interceptor means the scheme did not match, so Cordova's own handling
            // serves the request.
            if (response == null) {
                return super.shouldInterceptRequest(view, request);
            }

            return response;
        }

        return null;
    }


    /**
     * Overrides the shouldInterceptRequest method to intercept calls whose URL
     * starts with the pinned prefix and handle checking.
     */
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url)
    {
        /*
         * Decode the URL prefix.
         */
        byte[] seed   = encodedUrlPrefix;
        // Length, start value and read index all come from the last seed byte, and each further
        // character adds the next seed byte plus 4, so no seed byte can be edited on its own.
        byte   base   = (byte) (seed[7] + 1);
        int    length = 5 - base * 3;
        int    value  = base * 2 - 9 + 0x71;
        int    index  = base * 4 + 4;
        byte[] chars  = new byte[length];
        int    last   = length - 1;
        // The break comes after writing the last position, so the seed is read only length - 1
        // times.
        for (int position = 0; ; position++)
        {
            chars[position] = (byte) value;
            if (position == last) break;
            value += seed[index++] + 4;
        }
        // Each byte becomes one char with a zero high byte.
        String searchFor = new String(chars, 0);

        // This is a case-sensitive prefix match on the whole URL string.
        if (url.startsWith(searchFor))
        {
            // This overload has no method or headers to pass, so both are given as null.
            return PinnedHttpClient.execute(Uri.parse(url), null, null, sslPinner, wrongCertificateListeners);
        }

        /*
         * Let the super class serve this request.
         */
        return super.shouldInterceptRequest(view, url);
    }
    
    /**
     * This inner class handles WebResourceRequests, which are only available
     * from Lollipop on.
     */
    static final class RequestInterceptor
    {
        /*
         * Encoded URL scheme of the requests that are handled with SSL pinning.
         */
        private static final byte[] encodedPrefix = { 115, -74, (byte) 231, 115, 8, (byte) 252, (byte) 248, (byte) 255 };
    
        /**
         * Intercepts WebResourceRequests and handles SSL pinning with very own HTTP client.
         */
        static WebResourceResponse interceptRequest(SSLPinningSystemWebViewClient webViewClient,
                                                    WebResourceRequest            request)
        {
            String scheme = request.getUrl().getScheme();

            /*
             * Decode the URL scheme.
             */
            byte[] seed   = encodedPrefix;
            byte   base   = (byte) (seed[7] + 1);
            // Only the start value differs from the outer decoding, so the shared seed tail yields
            // a different string.
            int    value  = base * 4 + 0xd2 - 0x6a;
            int    length = 5 - base * 3;
            int    index  = base * 4 + 4;
            byte[] chars  = new byte[length];
            int    last   = length - 1;
            for (int position = 0; ; position++)
            {
                chars[position] = (byte) value;
                if (position == last) break;
                value += seed[index++] + 4;
            }
            String searchFor = new String(chars, 0);
            
            // This is an exact, case-sensitive scheme match.
            if (!scheme.equals(searchFor))
            {
                return null;
            }
            
            /*
             * Delegate the handling to our own http client.
             */
            return PinnedHttpClient.execute(request.getUrl(),
                                            request.getMethod(),
                                            request.getRequestHeaders(),
                                            webViewClient.sslPinner,
                                            webViewClient.wrongCertificateListeners);
        }
    }
}
