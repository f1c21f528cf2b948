/* Stand-in for the platform's bean registry: one instance of each platform bean, made on first lookup. */
package com.adventnet.mfw.bean;

import com.adventnet.taskengine.internal.SchedulerBean;

import java.util.HashMap;
import java.util.Map;

public class BeanUtil {

    private static final Map<String, Object> BEANS = new HashMap<String, Object>();

    private BeanUtil() {
    }

    public static synchronized Object lookup(String beanName) throws Exception {
        Object bean = BEANS.get(beanName);
        if (bean == null) {
            bean = create(beanName);
            BEANS.put(beanName, bean);
        }
        return bean;
    }

    private static Object create(String beanName) throws Exception {
        switch (beanName) {
            case "Scheduler":
            case "ScheduleExecutorWT":
                return new SchedulerBean();
            case "Persistence":
            case "PersistenceLite":
            case "DBSyncPersistence":
            case "CachedPersistence":
            case "PureCachedPersistence":
                return Class.forName("com.adventnet.persistence.PersistenceImpl").getDeclaredConstructor().newInstance();
            case "TableViewManager":
                return Class.forName("com.adventnet.customview.CustomViewManagerImpl").getDeclaredConstructor().newInstance();
            default:
                throw new Exception("No bean named " + beanName);
        }
    }
}
