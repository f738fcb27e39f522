/*
 * Converts between the management models (CookiesData, UserMapping) and their DynamoDB storage
 * models, with a record's pixel list stored as one JSON string. Jackson's ObjectMapper does the
 * conversion, and init must run first so that null fields are left out of the JSON; the field
 * initializer only gives a default mapper. Advertiser ids are written as decimal strings and
 * parsed back to int on read. Failures are logged and rethrown as ConversionException through one
 * shared helper.
 */
package com.dralelix.udb.management;

import com.dralelix.udb.common.exception.ConversionException;
import com.dralelix.udb.dynamodb.model.DynamoCookiesData;
import com.dralelix.udb.dynamodb.model.DynamoUserMapping;
import com.dralelix.udb.management.model.CookiesData;
import com.dralelix.udb.management.model.Delta;
import com.dralelix.udb.management.model.PixelData;
import com.dralelix.udb.management.model.UTIndex;
import com.dralelix.udb.management.model.UserMapping;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.codehaus.jackson.type.TypeReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Converter {

    private final static Logger logger = LoggerFactory.getLogger(UDBManager.class);
    /**
     * Replaced by init; until init runs, this default mapper writes null fields into the pixel
     * JSON.
     */
    private ObjectMapper mapper = new ObjectMapper();

    public void init() {
        mapper = new ObjectMapper();
        mapper.setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);
    }

    /**
     * Parses the pixel JSON into PixelData objects and the advertiser id string into an int; a
     * null record yields null.
     */
    public CookiesData convert(DynamoCookiesData dynamoCookiesData) throws ConversionException {
        if (dynamoCookiesData == null) return null;
        try {
            List<PixelData> pixelData = mapper.readValue(dynamoCookiesData.getPixels(), new TypeReference<List<PixelData>>() {});
            // A NumberFormatException from parseInt is a RuntimeException, so it is caught below;
            // for example "42" gives 42, while "abc" or a null id ends as a ConversionException.
            return new CookiesData(dynamoCookiesData.getLastUpdate(), dynamoCookiesData.getUserId(), Integer.parseInt(dynamoCookiesData.getAdvertiserId()), pixelData);
        } catch (IOException e) { throwConversionException("Error converting cookies data", e); }
        catch (RuntimeException e) { throwConversionException("Error converting cookies data", e); }
        // Java requires a return here even though throwConversionException always throws, so this
        // line is never reached with a value.
        return null;
    }

    /**
     * Expects a non-null cookiesData with a non-null pixel list; only the JSON exceptions are
     * caught, so a null argument fails with a NullPointerException in prepareCookiesData.
     */
    public DynamoCookiesData convert(CookiesData cookiesData) throws ConversionException {
        try {
            prepareCookiesData(cookiesData);
            String pixelData = mapper.writeValueAsString(cookiesData.getPixels());
            // The int advertiser id is stored as its decimal string, the form that the reverse
            // convert parses back.
            return new DynamoCookiesData(pixelData, cookiesData.getLastUpdate(), cookiesData.getUserId(), String.valueOf(cookiesData.getAdvertiserId()));
        } catch (JsonGenerationException e) { throwConversionException("Error in JSON serialization of cookies data", e); }
        catch (JsonMappingException e) { throwConversionException("Error in JSON serialization of cookies data", e); }
        catch (IOException e) { throwConversionException("Error in JSON serialization of cookies data", e); }
        return null;
    }

    /**
    * Prepares the cookies data for serialization.
    * Throws exception if mandatory fields are missing, removes null values
    */
    private void prepareCookiesData(CookiesData cookiesData) throws ConversionException {
        for (PixelData pixelData : cookiesData.getPixels()) {

            // utValues is required on every pixel, while deltas and a delta's utValues may be null
            // because removeNulls ignores a null map.
            if (pixelData.getUtValues() == null) {
                throw new ConversionException("Error: utValues is null");
            }
            removeNulls(pixelData.getUtValues());

            if (pixelData.getDeltas() != null) {
                for (Delta delta : pixelData.getDeltas()) {
                    removeNulls(delta.getUtValues());
                }
            }
        }
    }

    /**
     * Copies all five fields; unlike the reverse direction, it has no null guard.
     */
    public DynamoUserMapping convert(UserMapping userMapping) {
        return new DynamoUserMapping(userMapping.getPartnerUserId(), userMapping.getPartnerName(), userMapping.getEnsembleUserId(), userMapping.getLastUpdate(), userMapping.getLastRecordUpdate());
    }

    public UserMapping convert(DynamoUserMapping dynamoUserMapping) {
        if (dynamoUserMapping == null) return null;
        return new UserMapping(dynamoUserMapping.getPartnerUserId(), dynamoUserMapping.getPartnerName(), dynamoUserMapping.getEnsembleUserId(), dynamoUserMapping.getLastUpdate(), dynamoUserMapping.getLastRecordUpdate());
    }

    /**
    * Maps each DynamoCookiesData of the list to CookiesData
    */
    public List<CookiesData> convert(List<DynamoCookiesData> dynamoCookieData) throws ConversionException {
        // Keeps the input order one to one; a null element yields a null entry, and the first
        // failing element stops the whole list.
        List<CookiesData> cookiesData = new ArrayList<>();
        for (DynamoCookiesData dynamoData : dynamoCookieData) {
            cookiesData.add(convert(dynamoData));
        }
        return cookiesData;
    }

    /**
     * Declared to return normally only so callers compile; it always throws after logging.
     */
    private void throwConversionException(String message, Throwable e) throws ConversionException {
        logger.error(message, e);
        throw new ConversionException(message, e);
    }

    private void removeNulls(Map<UTIndex, String> map) {
        if (map == null) return;
        // Uses the iterator's remove so that entries can be dropped during iteration without a
        // ConcurrentModificationException; for example {A="x", B=null} becomes {A="x"}.
        Iterator<Map.Entry<UTIndex, String>> iterator = map.entrySet().iterator();

        while(iterator.hasNext()) {
            Map.Entry<UTIndex, String> entry = iterator.next();
            if (entry.getValue() == null) {
                iterator.remove();
            }
        }
    }
}
