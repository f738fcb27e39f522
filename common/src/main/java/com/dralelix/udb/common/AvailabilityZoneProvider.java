package com.dralelix.udb.common;

import com.dralelix.udb.common.exception.ConfigurationException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton that provides AvailabilityZone value by making HTTP 
 * request to the configured availability zone service.  
 */
public class AvailabilityZoneProvider {
    private static final Logger logger = LoggerFactory.getLogger(AvailabilityZoneProvider.class);
    private static final String SERVICE_URL_PROPERTY = "az.service.url";
    
    /**
     * Created eagerly at class load, so init() runs once and the URL is fixed for the life of the
     * class.
     */
    private static AvailabilityZoneProvider INSTANCE = new AvailabilityZoneProvider();

    private String serviceURL;
    
    /**
     * Singleton, access via {@linkplain #getInstance()}
     */
    private AvailabilityZoneProvider() {
        init();
    }
    
    /**
     * A system property wins over the bundled properties file, so the service URL can be
     * overridden per JVM.
     */
    private void init() {
        String url = System.getProperty(SERVICE_URL_PROPERTY);
        if (url != null) {
            serviceURL = url;
        } else {
            // otherwise load from a config file
            Properties props = new Properties();
            try (InputStream in = getClass().getClassLoader().getResourceAsStream("com.dralelix.udb.common/common.properties")) {
                // An absent resource or a load failure leaves serviceURL null, which
                // getAvailabilityZone() turns into ConfigurationException.
                if (in != null) {
                    props.load(in);
                }
                serviceURL = props.getProperty(SERVICE_URL_PROPERTY);
            } catch (IOException e) {
                // ignore, getAvailabilityZone() reports the missing URL
            }
        }
    }
    /**
     * Returns singleton instance of {@linkplain AvailabilityZoneProvider}
     * @return {@linkplain AvailabilityZoneProvider}
     */
    public static AvailabilityZoneProvider getInstance() {
        return INSTANCE;
    }
    
    /**
     * Attempts to execute synchronous HTTP request for availability zone info
     * @return requested {@linkplain AvailabilityZone}, or null if the response is not a known zone id
     * @throws IOException
     * @throws ConfigurationException
     */
    public AvailabilityZone getAvailabilityZone() throws IOException, ConfigurationException {
        logger.trace("Requesting availability zone");
        if (serviceURL == null) {
            throw new ConfigurationException("Error initializing AvailabilityZoneProvider");
        }
        
        // A new client per call, so each request opens its own connection; nothing is cached
        // between calls, and the client is shut down when the call ends.
        DefaultHttpClient httpClient = new DefaultHttpClient();
        ByteArrayOutputStream os = null;

        logger.trace("Service URL: " + serviceURL);
        
        HttpGet httpGet = new HttpGet(serviceURL);
        try {
            HttpResponse response = httpClient.execute(httpGet);
            logger.trace("Response status: " + response.getStatusLine());
            HttpEntity entity = response.getEntity();
    
            os = new ByteArrayOutputStream();
            IOUtils.copy(entity.getContent(), os);
            
            EntityUtils.consume(entity);
            
            // The body is decoded with the platform default charset and not trimmed, so a trailing
            // newline from the service makes findById return null.
            String zoneId = new String(os.toByteArray());
            // The status code is only logged, so an error page body also yields null rather than
            // an exception.
            return AvailabilityZone.findById(zoneId);
        } finally {
            // Runs even when reading fails, returning the connection.
            httpGet.releaseConnection();
            IOUtils.closeQuietly(os);
            httpClient.getConnectionManager().shutdown();
        }
    }
    
}
