/*
 * Contract for rotation-specific import: preActions prepares LogProperties from saved state,
 * getFileList chooses files and importFromFilelist imports them; in FileRenameRotationImpl
 * getFileList depends on values preActions sets, so preActions must come first there.
 */
package com.calvodex.ela.server.importlog;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.server.importlog.protocols.ImportFileNameBean;

import java.io.IOException;
import java.util.List;

public interface ImportFileAdapter {

    void preActions(LogProperties logProperties, DataObject dataObject, Row importLogAuditRow) throws DataAccessException, IOException, BaseStatusCode;

    List<ImportFileNameBean> getFileList(LogProperties logProperties) throws Exception;

    void importFromFilelist(LogProperties logProperties, List<ImportFileNameBean> newFileNameBeanList) throws BaseStatusCode, DataAccessException, IOException;

}
