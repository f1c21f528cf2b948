/*
 * Loads the list of DB queries that belong to a mapper ID through DBLogUtil, once at construction,
 * and exposes that list unchanged.
 */
package com.calvodex.itsf.common.logcollection.dblog.mapper;

import com.calvodex.itsf.common.logcollection.dblog.utils.DBLogUtil;

import java.util.ArrayList;

public class DBLogCollectionMapper {
    private ArrayList<DBQuery> dbQueries;

    public DBLogCollectionMapper(Long mapperID){
        this.dbQueries = DBLogUtil.getDBQueries(mapperID);
    }

    public ArrayList<DBQuery> getDbQueries() {
        return dbQueries;
    }
}
