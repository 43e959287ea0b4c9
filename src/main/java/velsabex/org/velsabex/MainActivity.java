package velsabex.org.velsabex;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainActivity extends AppCompatActivity {

    private static final int C_PAGE_ANCHO = 800;
    private static final String C_RUTA_APP = "https://www.webapp.example/";
    private static final int EXIT_BACK_NUM = 2;
    private static final int EXIT_BACK_TIME = 1500;

    private WebView myWebView;
    private WebViewClient mWebViewClient;
    private ProgressBar pload;
    private long last_time_back=0;
    private long last_num_back=0;

    private int display_width;
    private float mi_escala=100;
    private String MI_ENCODING="UTF-8";

    private String CACHE_DIR;
    private List cachedFiles;
    private Map<String, WebResourceResponse> ok_source;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        cachedFiles = new ArrayList();
        ok_source = new HashMap<String,WebResourceResponse>();

        CACHE_DIR = getBaseContext().getCacheDir().getPath();

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        pload = findViewById(R.id.pload);
        myWebView = findViewById(R.id.miweb);

        WebSettings webSettings = myWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        webSettings.setBuiltInZoomControls(true);
        webSettings.setSupportZoom(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);

        webSettings.setAppCacheMaxSize( 8 * 1024 * 1024 );  // tema cache
        webSettings.setAppCachePath( CACHE_DIR );
        webSettings.setAppCacheEnabled( true );
        webSettings.setCacheMode( WebSettings.LOAD_DEFAULT );
        webSettings.setAppCacheEnabled( true );


        mWebViewClient = new WebViewClient()
        {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon)
            {
                // Reapplied on every page so each navigation starts at the screen-fitted scale;
                // mi_escala holds 100 until onCreate computes it from the display width.
                view.setInitialScale((int) mi_escala);
                super.onPageStarted(view, url, favicon);
                pload.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url)
            {
                view.setInitialScale((int) mi_escala);
                super.onPageFinished(view, url);
                pload.setVisibility(View.GONE);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest( WebView view, String url )
            {
                WebResourceResponse webResourceResponse = null;
                // Only app URLs whose extension maps to a known MIME type are served from the
                // cache; everything else returns null and WebView loads it normally. A query
                // string defeats this, e.g. "a.css?v=2" yields extension "css?v=2", which has no
                // MIME type.
                if ( ( url.startsWith( C_RUTA_APP ) )
                && ( getMimeType( url ) != null ) ) {

                    // WebView calls this on several threads at once: one request at a time
                    // checks, downloads and records, so none sees a file still being written.
                    synchronized (cachedFiles) {
                        // si no esta en variable memoria
                        if (!cachedFiles.contains(getFileNameForUrl(url))) {
                            // si no esta en memoria, descargo a memoria
                            // solo archivos que no esten en memoria
                            if (!fileExists(CACHE_DIR+"/"+getFileNameForUrl(url))) {
                                // Runs synchronously on the thread WebView uses for this callback, so
                                // the request waits for the whole download.
                                DownloadFromUrl(url, getFileNameForUrl(url));
                            }
                            // lo agrego a la memoria en variable
                            cachedFiles.add(getFileNameForUrl(url));
                        }
                    }

                    // obtengo desde cache
                    webResourceResponse = getWebResourceResponse( "cache",
                            CACHE_DIR+"/"+getFileNameForUrl(url),
                            getMimeType( url ),
                            MI_ENCODING );


                }
                return webResourceResponse;
            }


            private WebResourceResponse getWebResourceResponse( String type,
                                                                String path,
                                                                String mime_type,
                                                                String encoding )
            {
                WebResourceResponse response = null;

                InputStream inputStream = null;
                switch ( type )
                {
                    case "asset":
                        try {
                            inputStream = getAssets().open( path );
                        } catch ( IOException e ) {
                        }
                        break;
                    case "cache":
                    default:
                        try {
                            File initialFile = new File( path );
                            inputStream = new FileInputStream( initialFile );
                        } catch ( IOException e ) {
                        }
                        break;
                }
                // A null return makes WebView fall back to loading the URL itself.
                if (inputStream != null)
                {
                    // The status, reason and header constructor exists only from Lollipop; it also
                    // adds a wildcard CORS header so cached fonts and scripts stay usable across
                    // origins.
                    if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )
                    {
                        int status_code = 200;
                        String reason_phrase = "OK";

                        Map< String, String > response_headers = new HashMap< String, String >();
                        response_headers.put( "Access-Control-Allow-Origin", "*" );

                        response = new WebResourceResponse(
                                mime_type, encoding,
                                status_code,
                                reason_phrase,
                                response_headers,
                                inputStream );
                    }
                    else
                    {
                        response = new WebResourceResponse(
                                mime_type, encoding,
                                inputStream );
                    }
                }
                return response;
            }
        };

        myWebView.setWebViewClient( mWebViewClient );
        // On recreation from saved state the start page is not loaded again.
        if ( savedInstanceState == null )
            myWebView.loadUrl( C_RUTA_APP );

        // calculos tamano
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        display_width = dm.widthPixels;
        // Scale is the percentage that fits a page of C_PAGE_ANCHO pixels to the screen width,
        // e.g. 1080 px wide gives 1080 / 800 * 100 = 135, and 720 px gives 90.
        mi_escala = ((float)display_width / C_PAGE_ANCHO)*100;
        mi_escala = (int)Math.floor(mi_escala);
        myWebView =  this.findViewById(R.id.miweb);
        myWebView.setInitialScale((int) mi_escala);


    }


    @Override
    public boolean onKeyDown( int keyCode, KeyEvent event )
    {
        if ( event.getAction() == KeyEvent.ACTION_DOWN ) {
            switch ( keyCode ) {
                case KeyEvent.KEYCODE_BACK:
                    // A press more than EXIT_BACK_TIME ms after the previous one resets the count
                    // to zero. A quicker one leaves it at 1 and shows the exit toast, so a next
                    // press within EXIT_BACK_TIME finishes the activity.
                    last_num_back++;
                    if ( last_num_back >= EXIT_BACK_NUM
                            && ( last_time_back + EXIT_BACK_TIME ) > System.currentTimeMillis() ) {
                        finish();
                    } else {

                        if ( ( last_time_back + EXIT_BACK_TIME ) > System.currentTimeMillis() ) {
                            Toast.makeText( this, getResources().getString( R.string.msg_exit ), Toast.LENGTH_SHORT )
                                    .show();
                        } else {
                            last_num_back = 0;
                        }

                        // With no WebView history a single press closes the activity.
                        if ( myWebView.canGoBack() ) {
                            myWebView.goBack();
                        } else {
                            finish();
                        }

                    }
                    // Recorded on every back press, including the one that finishes.
                    last_time_back = System.currentTimeMillis();
                    // no transmit key event to the webview.
                    return true;
            }
        }

        // for all other cases, let the parent class handle it.
        return super.onKeyDown( keyCode, event );
    }

    /**
     * Any IOException is swallowed; the caller then opens whatever exists at the path, which is
     * nothing when the download broke off.
     */
    public void DownloadFromUrl(String fileUrl, String fileName) {  //this is the downloader method

        try {
            URL url = new URL(fileUrl);
            File file = new File(CACHE_DIR+"/"+fileName);
            // Written under another name and renamed once whole, so a download that breaks off
            // leaves no partial file under the name that is served.
            File part = new File(file.getPath()+".part");

            /* Open a connection to that URL. */
            URLConnection ucon = url.openConnection();

            /*
             * Define InputStreams to read from the URLConnection.
             */
            InputStream is = ucon.getInputStream();
            BufferedInputStream bis = new BufferedInputStream(is);

            /*
             * Copy bytes to the cache file until there is nothing more to read (-1).
             */
            FileOutputStream fos = new FileOutputStream(part);
            int current = 0;
            // Copies one byte per read call; the buffered stream keeps this from hitting the
            // network on every byte.
            try {
                while ((current = bis.read()) != -1) {
                    fos.write(current);
                }
            } finally {
                fos.close();
                bis.close();
            }
            part.renameTo(file);


        } catch (IOException e) {
        }
    }

    private boolean fileExists(String path)
    {
        File file = new File(path);
        return file.exists();
    }

    /**
     * get String of file extension according to passed file name
     */
    private String getFileExt(String fileName)
    {
        // With no dot, lastIndexOf gives -1, so the whole string is returned and getMimeType
        // yields null.
        return fileName.substring(fileName.lastIndexOf(".")+1, fileName.length());
    }

    /**
     * get MimeType of Requesting resources
     *
     * @param url url of request
     * @return MimeType
     */
    private String getMimeType(String url)
    {
        String type;
        switch(getFileExt(url))
        {
            case "png":
                type = "image/png";
                break;
            case "jpg":
                type = "image/jpeg";
                break;
            case "gif":
                type = "image/gif";
                break;
            case "ico":
                type = "image/x-icon";
                break;
            case "eot":
            case "woff":
            case "ttf":
                type = "application/x-font-opentype";
                break;
            case "swf":
                type = "application/x-shockwave-flash";
                break;
            case "css":
                type = "text/css";
                break;
            case "js":
                type = "text/javascript";
                break;
            default:
                type = null;
        }
        return type;
    }

    /**
     * get String of file name as input url
     */
    public String getFileNameForUrl(String url)
    {
        // The whole URL, encoded so that it holds no "/", so files of the same name in
        // different folders get names of their own.
        return Uri.encode(url);
    }

}
