/*
 * Uses the framework's MySQL restore handler unchanged, adding no behaviour.
 */
package com.calvodex.adssp.server.db.backup;

import com.adventnet.db.adapter.mysql.MysqlRestoreHandler;

public class ADSSPMysqlRestoreHandler extends MysqlRestoreHandler {
}
