package com.calvodex.itsf.common.logcollection.importlog.xml.parser.base;

import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.itsf.common.logcollection.importlog.xml.parser.data.XMLParsingDetails;

/**
 * Parser interface filesystem xml parser implement this interface
 */
public interface XMLParser {

     /**
      * Parses xml file log
      *
      * @param xmlParsingDetails
      * @throws BaseStatusCode
      * @throws IllegalAccessException
      * @throws InstantiationException
      * @throws ClassNotFoundException
      */
     void parse(XMLParsingDetails xmlParsingDetails) throws BaseStatusCode, IllegalAccessException, InstantiationException, ClassNotFoundException;
}
