/*
 * Reads DynamoDB mapping annotations from entity classes by reflection: the table name from the
 * class annotation, and the hash and range key names and values from annotated getters. It also
 * builds a map of attribute name to string value from every annotated method. Key lookups go
 * through getMethodAnnotation or getValueByAnnotation, which both scan public methods with
 * isGetterAnnotatedBy. Marshalling uses invokeMethod. Reflection failures are logged at debug
 * level and become null rather than exceptions.
 */
package com.dralelix.udb.dynamodb;

import com.amazonaws.services.dynamodb.datamodeling.DynamoDBAttribute;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBHashKey;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBRangeKey;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBTable;
import com.dralelix.udb.common.UDBEntity;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * UDBEntity's primary hash and range keys reflection reader.
 */
public class EntityReflector {

    private static final String GETTER_PREFIX = "get";

    private static final Logger logger = LoggerFactory.getLogger(EntityReflector.class);

    /**
     * TableDataManager formats the expected lastUpdate with the same format, so a marshalled date
     * and the conditional check compare as equal strings.
     */
    private static final UDBDateFormatter UDB_DATE_FORMATTER = new UDBDateFormatter();

    /** Get table name via reflection */
    public String getTableName(Class<? extends UDBEntity> clazz) {
        // The class must carry DynamoDBTable; without it, getAnnotation returns null and this line
        // throws NullPointerException.
        return clazz.getAnnotation(DynamoDBTable.class).tableName();
    }

    /** Get hashKey via reflection */
    public String getHashKey(Class<? extends UDBEntity> clazz) {
        DynamoDBHashKey annotation = (DynamoDBHashKey) getMethodAnnotation(clazz, DynamoDBHashKey.class);
        return annotation != null ? annotation.attributeName() : null;
    }

    /** Get rangeKey via reflection */
    public String getRangeKey(Class<? extends UDBEntity> clazz) {
        DynamoDBRangeKey annotation = (DynamoDBRangeKey) getMethodAnnotation(clazz, DynamoDBRangeKey.class);
        // Null means no public getter carries the annotation; for example, an entity with only a
        // hash key gives null here.
        return annotation != null ? annotation.attributeName() : null;
    }

    /** Get hashKey value */
    public String getHashKeyValue(UDBEntity entity) {
        return getValueByAnnotation(entity, DynamoDBHashKey.class);
    }

    /** Get rangeKey value */
    public String getRangeKeyValue(UDBEntity entity) {
        return getValueByAnnotation(entity, DynamoDBRangeKey.class);
    }

    /**
     * Marshall the entity into the Key-Value structure based on the attributes
     */
    public Map<String, String> marshallIntoMap(UDBEntity entity) {
        Map<String, String> result = new HashMap<String, String>();
        // getMethods includes inherited public methods, so annotated getters declared in
        // superclasses are marshalled too.
        Method[] methods = entity.getClass().getMethods();
        for (Method method : methods) {
            DynamoDBAttribute annotation = method.getAnnotation(DynamoDBAttribute.class);
            if (annotation != null) {
                // This is an attribute
                String key = annotation.attributeName();
                String value = invokeMethod(method, entity);
                // Null values stay in the map, and TableDataManager's getUpdateAttributes drops
                // them later. If two methods share an attribute name, whichever getMethods lists
                // later wins.
                result.put(key, value);
            }
        }
        return result;
    }

    private String invokeMethod(Method method, UDBEntity entity) {
        try {
            Class<?> returnType = method.getReturnType();
            // The method is invoked with no arguments; an IllegalArgumentException from a method
            // that takes parameters is not caught here.
            Object objectValue = method.invoke(entity);
            // Only a declared Date return type gets the UDB date format; every other non-null
            // value goes through toString.
            if (Date.class.equals(returnType)) {
                // Use custom UDB date format
                return UDB_DATE_FORMATTER.formatDate((Date)objectValue);
            } else {
                // A null return stays null, so the attribute is left out.
                return ObjectUtils.toString(objectValue, null);
            }
        } catch (IllegalAccessException e) {
            logger.debug("Can't marshall the value from method " + method.getName());
        } catch (InvocationTargetException e) {
            logger.debug("Can't marshall the value from method " + method.getName());
        }
        // Reached only after a reflection failure, so an unreadable attribute looks the same as a
        // null one.
        return null;
    }

    /**
     * Returns the first match in getMethods order, which Java leaves unspecified, so a class
     * should annotate only one getter per key.
     */
    private Annotation getMethodAnnotation(Class<? extends UDBEntity> entityClass, Class annotation) {
        Method[] methods = entityClass.getMethods();
        for (Method method : methods) {
            if (isGetterAnnotatedBy(method, annotation)) {
                return method.getAnnotation(annotation);
            }
        }
        return null;
    }

    /**
     * Uses the same search as getMethodAnnotation but invokes the getter and turns its result into
     * a string; a failing getter gives null, just as a missing one does.
     */
    private String getValueByAnnotation(UDBEntity entity, Class annotation) {
        try {
            Method[] methods = entity.getClass().getMethods();
            for (Method method : methods) {
                if (isGetterAnnotatedBy(method, annotation)) {
                    // A null key value stays null, so the caller's null check for a range key sees
                    // it.
                    return ObjectUtils.toString(method.invoke(entity), null);
                }
            }
            return null;
        } catch (IllegalAccessException e) {
            logger.debug("Can't get the value for annotation " + annotation);
            return null;
        } catch (InvocationTargetException e) {
            logger.debug("Can't get the value for annotation " + annotation);
            return null;
        }
    }

    private boolean isGetterAnnotatedBy(Method method, Class annotation) {
        // The prefix check is a plain startsWith, so a name like "getter" or just "get" passes,
        // while an annotated "isActive" is ignored.
        return method.getName().startsWith(GETTER_PREFIX)
                && method.getAnnotation(annotation) != null;
    }
}
