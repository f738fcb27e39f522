package com.dralelix.udb.common;

import java.util.Date;

/**
 * Defines common methods to be implemented by different entities.  
 */
public interface UDBEntity {

    /**
     * Returns {@linkplain Date} of the last update to the object
     * @return Last update {@linkplain Date}
     */
    Date getLastUpdate();
    
}
