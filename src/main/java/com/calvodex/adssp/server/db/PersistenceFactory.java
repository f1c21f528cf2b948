/*
 * Returns one of four persistence beans, chosen by enum constant, looking each one up by name
 * through BeanUtil the first time it is asked for and caching it afterwards. Each type has its own
 * cache field, guarded by double-checked locking on the class. A failed lookup is logged and
 * returns null, which leaves the field null, so the next call tries the lookup again.
 */
package com.calvodex.adssp.server.db;

import com.adventnet.mfw.bean.BeanUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class PersistenceFactory {

	private static final Logger LOGGER = Logger.getLogger(PersistenceFactory.class.getName());

	/**
	 * One cache field per enum constant; each stays null until a lookup succeeds.
	 */
	private static Object persistence = null;
	private static Object dbSyncPersistence = null;
	private static Object persistenceLite = null;
	private static Object cachedPersistence = null;

	private static String persistenceBeanName = "Persistence";
	private static String dbSyncPersistenceBeanName = "DBSyncPersistence";
	private static String persistenceLiteBeanName = "PersistenceLite";
	private static String cachedPersistenceBeanName = "PureCachedPersistence";

	public static enum SSPPersistenceBean {
		Default(persistenceBeanName), DBSync(dbSyncPersistenceBeanName), Lite(persistenceLiteBeanName), Cached(cachedPersistenceBeanName);

		private String beanName;

		private SSPPersistenceBean(String beanName) {
			this.beanName = beanName;
		}

		public String getBeanName() {
			return this.beanName;
		}
	}

	public static Object getPersistence(SSPPersistenceBean persistenceType) {
		// A null type returns null without any lookup.
		if (persistenceType == null) {
			return null;
		}

		if (persistenceType == SSPPersistenceBean.Default) {
			if (persistence == null) {
				synchronized (PersistenceFactory.class) {
					// The check is repeated inside the lock so that threads that waited on it do
					// not each perform their own lookup.
					if (persistence == null) {
						persistence = lookupPersistenceBean(persistenceType.getBeanName());
					}
				}
			}
			return persistence;
		} else if (persistenceType == SSPPersistenceBean.Lite) {
			if (persistenceLite == null) {
				synchronized (PersistenceFactory.class) {
					if (persistenceLite == null) {
						persistenceLite = lookupPersistenceBean(persistenceType.getBeanName());
					}
				}
			}
			return persistenceLite;
		} else if (persistenceType == SSPPersistenceBean.Cached) {
			if (cachedPersistence == null) {
				synchronized (PersistenceFactory.class) {
					if (cachedPersistence == null) {
						cachedPersistence = lookupPersistenceBean(persistenceType.getBeanName());
					}
				}
			}
			return cachedPersistence;
		} else if (persistenceType == SSPPersistenceBean.DBSync) {
			if (dbSyncPersistence == null) {
				synchronized (PersistenceFactory.class) {
					if (dbSyncPersistence == null) {
						dbSyncPersistence = lookupPersistenceBean(persistenceType.getBeanName());
					}
				}
			}
			return dbSyncPersistence;
		}
		// Reached only for a constant that has no branch above.
		return null;
	}

	private static Object lookupPersistenceBean(String beanName) {

		Object persistenceBean = null;

		try {
			persistenceBean = BeanUtil.lookup(beanName);
		} catch (Exception exception) {
			// The exception is logged and not rethrown, so null is returned in its place.
			LOGGER.log(Level.SEVERE, "Exception in lookupPersistenceBean", exception);
		}

		return persistenceBean;
	}
}
