/*
 * Extends the persistence layer's long sequence generator so that, on a server whose server.type
 * is not the admin value, primary keys for most tables move into a range based on that server's
 * start ID. The AaaService, AaaRole and SquidCacheCode sequences are left as the parent set them,
 * and so is Hosts once the managed server is converted.
 */
package com.calvodex.ela.server.enterprise;

import com.adventnet.db.persistence.LongSequenceGenerator;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.PersistenceException;
import com.calvodex.ads.fw.common.util.PropertiesFileUtil;
import com.calvodex.ela.server.distributed.DistributedSystemConstants;
import com.calvodex.ela.server.distributed.DistributedSystemProperties;
import com.calvodex.ela.server.distributed.DistributedSystemUtil;

import java.io.IOException;
import java.util.logging.Level;

public class ExtendedLongSequenceGenerator extends LongSequenceGenerator {

    @Override
    public void init(String name) throws PersistenceException {
        super.init(name);
        DistributedSystemProperties.LOGGER.log(Level.FINE, "Generating Primary Key for table : " + name + " in managed server");
        if (this.name.startsWith("AaaService.") || this.name.startsWith("AaaRole.") || this.name.startsWith("SquidCacheCode.")) {
            return;
        } else if (DistributedSystemUtil.ManagedServerUtil.isConverted() && this.name.startsWith("Hosts.")) {
            return;
        }
        try {
            if (!EnterpriseConstants.ADMIN_SERVER.equals(PropertiesFileUtil.getPropertyValue(DistributedSystemConstants.Files.Enterprise.PATH, "server.type"))) {
                long startID = DistributedSystemUtil.ManagedServerUtil.getStartID();
                // Shifts only when the start ID exceeds the inherited current value: a start ID of
                // 1,000,000 with a current value of 50 gives 1,000,050, while a current value
                // already past the start ID is kept.
                if (startID > currVal) {
                    long newBatchEnd = startID + currVal;
                    setValue(newBatchEnd);
                    DistributedSystemProperties.LOGGER.log(Level.FINE, "CurrentBatchEnd of table : " + name + " is updated from : " + currVal + " to " + newBatchEnd);
                }
            }
        } catch (DataAccessException | IOException e) {
            DistributedSystemUtil.log(e);
        }
    }
}
