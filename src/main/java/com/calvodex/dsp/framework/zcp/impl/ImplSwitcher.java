/*
 * Keeps a process-wide registry that maps each adapter base type to the implementation the rest of
 * the program uses. A static initializer picks one of two sets of classes by ZcpUtils.isZcp(),
 * loads each by name through reflection, and stores one shared instance per base type. The non-Zcp
 * branch also stores a class name for AdapterPolicy2DataManagerBase, so callers get a fresh object
 * each time. getInstance returns the shared instance and getNewInstance builds a new one. The
 * subscribe methods only add types not yet registered, so they cannot replace the built-in
 * entries, which are filled when the class is first loaded.
 */
package com.calvodex.dsp.framework.zcp.impl;

import com.calvodex.dsp.framework.zcp.impl.base.AdapterDbBase;
import com.calvodex.dsp.framework.zcp.impl.base.AdapterFileStoreBase;
import com.calvodex.dsp.framework.zcp.impl.base.AdapterI18NBase;
import com.calvodex.dsp.framework.zcp.impl.base.AdapterIamBase;
import com.calvodex.dsp.framework.zcp.impl.base.AdapterPolicy2DataManagerBase;
import com.calvodex.dsp.framework.zcp.impl.base.AdapterPolicy2FileSyncBase;
import com.calvodex.dsp.framework.zcp.impl.base.AdapterScheduleBase;
import com.calvodex.dsp.framework.zcp.impl.base.AdapterServerUtilsBase;
import com.calvodex.dsp.framework.zcp.impl.base.AdapterThreadJobBase;
import com.calvodex.dsp.framework.zcp.impl.base.AdapterThreatFeedsBase;
import com.calvodex.dsp.framework.zcp.utils.ZcpUtils;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ImplSwitcher {
	private static Logger LOGGER = Logger.getLogger(ImplSwitcher.class.getName());
	/**
	 * Values are the single instances handed to every caller of getInstance.
	 */
	static Hashtable<Class, Object> instanceAdapters = new Hashtable();
	/**
	 * Values are fully qualified class names, instantiated anew on each getNewInstance call.
	 */
	static Hashtable<Class, String> instanceAdaptersForNewObjects = new Hashtable();

	static {
		try {
			// Only one branch runs, so the registered types differ. The Zcp branch registers eight
			// types and no new-object entry. The other registers nine, adding
			// AdapterPolicy2FileSyncBase, plus the AdapterPolicy2DataManagerBase name.
			if (ZcpUtils.isZcp()) {
				// Each class is loaded by name and built with its no-argument constructor, so no
				// compile-time reference to these implementations is needed.
				instanceAdapters.put(AdapterI18NBase.class, Class.forName("com.me.cp.cloud.server.components.impl.oc.AdapterI18NOc").newInstance());
				instanceAdapters.put(AdapterServerUtilsBase.class, Class.forName("com.me.cp.cloud.server.components.server.AdapterServerUtilsOc").newInstance());
				instanceAdapters.put(AdapterDbBase.class, Class.forName("com.me.cp.cloud.server.components.db.AdapterDbOc").newInstance());
				instanceAdapters.put(AdapterIamBase.class, Class.forName("com.me.cp.cloud.server.components.iam.AdapterIamOc").newInstance());
				instanceAdapters.put(AdapterFileStoreBase.class, Class.forName("com.me.cp.cloud.server.components.dfs.AdapterFileStoreOc").newInstance());
				instanceAdapters.put(AdapterThreadJobBase.class, Class.forName("com.me.cp.cloud.server.components.threadjob.AdapterThreadJobOc").newInstance());
				instanceAdapters.put(AdapterScheduleBase.class, Class.forName("com.me.cp.cloud.server.components.schedule.AdapterScheduleOc").newInstance());
				instanceAdapters.put(AdapterThreatFeedsBase.class, Class.forName("com.me.cp.cloud.server.components.threatfeeds.AdapterThreatFeedsOc").newInstance());
			} else {
				instanceAdapters.put(AdapterI18NBase.class, Class.forName("com.calvodex.dsp.framework.zcp.impl.op.AdapterI18NOp").newInstance());
				instanceAdapters.put(AdapterServerUtilsBase.class, Class.forName("com.calvodex.dsp.framework.zcp.impl.op.AdapterServerUtilsOp").newInstance());
				instanceAdapters.put(AdapterDbBase.class, Class.forName("com.calvodex.dsp.framework.zcp.impl.op.AdapterDbOp").newInstance());
				instanceAdapters.put(AdapterIamBase.class, Class.forName("com.calvodex.dsp.framework.zcp.impl.op.AdapterIamOp").newInstance());
				instanceAdapters.put(AdapterFileStoreBase.class, Class.forName("com.calvodex.dsp.framework.zcp.impl.op.AdapterFileStoreOp").newInstance());
				instanceAdapters.put(AdapterThreadJobBase.class, Class.forName("com.calvodex.dsp.framework.zcp.impl.op.AdapterThreadJobOp").newInstance());
				instanceAdapters.put(AdapterScheduleBase.class, Class.forName("com.calvodex.dsp.framework.zcp.impl.op.AdapterScheduleOp").newInstance());
				instanceAdapters.put(AdapterThreatFeedsBase.class, Class.forName("com.calvodex.dsp.framework.zcp.impl.op.AdapterThreatFeedsOp").newInstance());
				instanceAdapters.put(AdapterPolicy2FileSyncBase.class, Class.forName("com.calvodex.dsp.framework.zcp.impl.op.AdapterPolicy2FileSyncOp").newInstance());

				// Only the name is stored, so a bad class name surfaces at the first
				// getNewInstance call rather than here.
				instanceAdaptersForNewObjects.put(AdapterPolicy2DataManagerBase.class, "com.calvodex.dsp.framework.zcp.impl.op.AdapterPolicy2DataManagerOp");
			}

		} catch (Exception ex) {
			// Any failure to load or construct an adapter is logged and then ends the JVM with
			// status 1, so the program does not go on with a partly filled registry.
			LOGGER.log(Level.INFO, "ERROR :: ImplSwitcher initialization failed", ex);
			System.exit(1);
		}

	}

	/**
	 * First registration wins: if clz already has an entry, including a built-in one, the new
	 * instance is dropped without notice. Hashtable rejects a null instance with
	 * NullPointerException.
	 */
	public static <T> void subscribe(Class<T> clz, T instance) {
		if (!instanceAdapters.containsKey(clz)) {
			instanceAdapters.put(clz, instance);
		}
	}

	/**
	 * Same first-wins rule as subscribe. The name must load and have a public no-argument
	 * constructor for getNewInstance to succeed.
	 */
	public static <T> void subscribeForNewObject(Class<T> clz, String objName) {
		if (!instanceAdaptersForNewObjects.containsKey(clz)) {
			instanceAdaptersForNewObjects.put(clz, objName);
		}
	}

	/**
	 * Returns null for an unregistered type, for example AdapterPolicy2FileSyncBase in the Zcp
	 * branch. The cast is unchecked, so a mismatched value fails only where the caller uses it.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T getInstance(Class<T> clz) {
		return (T) instanceAdapters.get(clz);
	}

	/**
	 * If clz has no stored name, Class.forName receives null and throws, so the caller gets an
	 * exception, not null.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T getNewInstance(Class<T> clz) throws Exception {
		String classNameStr = instanceAdaptersForNewObjects.get(clz);
		return (T) Class.forName(classNameStr).newInstance();
	}

}
