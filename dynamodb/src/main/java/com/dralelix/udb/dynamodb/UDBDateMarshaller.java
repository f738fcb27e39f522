/*
 * Converts Date attributes to and from their stored string form through a shared UDBDateFormatter,
 * reading absent or unparseable values back as null rather than failing the load.
 */
package com.dralelix.udb.dynamodb;

import com.amazonaws.services.dynamodb.datamodeling.DynamoDBMarshaller;

import java.text.ParseException;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <code>UDBDateMarshaller</code> marshalls and unmarshalls <code>java.util.Date</code> instances.
 */
public class UDBDateMarshaller implements DynamoDBMarshaller<Date> {
    private static final Logger logger = LoggerFactory.getLogger(UDBDateMarshaller.class);

    private static final UDBDateFormatter UDB_DATE_FORMATTER = new UDBDateFormatter();

    @Override
    public String marshall(Date getterReturnResult) {
        return UDB_DATE_FORMATTER.formatDate(getterReturnResult);
    }

    @Override
    public Date unmarshall(Class<Date> clazz, String obj) {
        Date date = null;
        try {
            // Both a missing attribute and the literal text null, in any letter case, read back as
            // a null date.
            if (obj == null || obj.equalsIgnoreCase("null")) {
                return null;
            } else {
                date = UDB_DATE_FORMATTER.parseDate(obj);
            }
        } catch (ParseException e) {
            // A malformed date only logs a warning and yields null, so the entity still loads with
            // that field empty.
            logger.warn("Error parsing date " + obj);
        }
        return date;
    }
}
