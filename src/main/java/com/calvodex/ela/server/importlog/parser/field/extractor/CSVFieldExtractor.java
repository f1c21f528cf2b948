/*
 * Splits CSV log lines into fields named by the columns of a header line, with both parsed by
 * Excel CSV rules.
 */
package com.calvodex.ela.server.importlog.parser.field.extractor;

import com.adventnet.persistence.DataAccessException;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.elasticsearch.common.Strings;

public class CSVFieldExtractor extends BaseFieldExtractor {
    
    private final CSVRecord headerRecord;
    
    public CSVFieldExtractor(Long formatId, String headerLine) throws IOException, DataAccessException {
        super(formatId);
        // Dots in column names become underscores, so a header column a.b is stored under the key
        // a_b.
        headerLine = headerLine.replaceAll("\\.", "_");
        CSVParser csvHeader = CSVParser.parse(headerLine, CSVFormat.EXCEL);
        List<CSVRecord> headerList = csvHeader.getRecords();
        // Only the first header record is kept; an empty header leaves it null, and extractFields
        // then adds nothing.
        headerRecord = headerList.stream().findFirst().orElse(null);  
    }
    
    @Override
    public void extractFields(Map<String, Object> fields, String line) throws Exception {
        if(headerRecord == null || Strings.isNullOrEmpty(line)) {
            return;
        }
        CSVParser csvParser = CSVParser.parse(line, CSVFormat.EXCEL);
        for (CSVRecord csvRecord : csvParser){
           // Keys follow header positions: columns past the header are dropped, and a shorter row
           // makes get throw.
           for(int i = 0; i < headerRecord.size(); i++){
                fields.put(headerRecord.get(i), csvRecord.get(i));    
            }
        }
    }
}
