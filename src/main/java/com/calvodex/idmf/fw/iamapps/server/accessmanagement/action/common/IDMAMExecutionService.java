/*
 * Runs access-management actions through a three-stage pipeline. A builder bean prepares the
 * request from the action input, an executor bean wraps that builder and performs the call, and a
 * parser bean wraps the executor and turns the response into a result. The stages must be created
 * in builder, executor, parser order because each constructor takes the previous stage. The static
 * entry points differ in whether they loop while the executor reports more data, whether they
 * store parsed rows, and whether they copy the parse outcome into the caller's result.
 */
package com.calvodex.idmf.fw.iamapps.server.accessmanagement.action.common;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.idmf.fw.iamapps.server.accessmanagement.action.common.builder.IDMAMActionBuilderBean;
import com.calvodex.idmf.fw.iamapps.server.accessmanagement.action.common.executor.IDMAMActionExecutorBean;
import com.calvodex.idmf.fw.iamapps.server.accessmanagement.action.common.input.IDMAMActionInput;
import com.calvodex.idmf.fw.iamapps.server.accessmanagement.action.common.parser.IDMAMActionParserBean;
import com.calvodex.idmf.fw.iamapps.server.accessmanagement.action.common.result.IDMAMActionResult;

import java.util.ArrayList;

public class IDMAMExecutionService {

    /**
     * Pages through the source and writes each page of parsed rows to the database. The do-while
     * always runs at least one execute and parse before hasNext is checked.
     */
    public static void fetchAndStoreObjects(IDMAMActionInput actionInput, IDMAMActionResult actionResult) throws Exception{

        IDMAMActionBuilderBean actionBuilderBean = new IDMAMActionBuilderBean(actionInput).build();
        IDMAMActionExecutorBean actionExecutorBean = new IDMAMActionExecutorBean(actionBuilderBean).build();
        IDMAMActionParserBean actionParserBean = new IDMAMActionParserBean(actionExecutorBean).build();

        Persistence persistence = CommonUtil.getPersistence();
        DataObject dataObject = persistence.constructDataObject();

        do{

            actionExecutorBean.execute();
            actionParserBean.parse();

            // The cast assumes this action's parser yields an ArrayList of Row. Any other result
            // type fails here with a ClassCastException.
            ArrayList<Row> rows = (ArrayList<Row>) actionParserBean.getResult();
            for(Row row: rows){

                // Stamping APP_CONFIG_ID links every stored row to the configuration that fetched
                // it.
                row.set("APP_CONFIG_ID", actionInput.getAppConfigId());
                dataObject.addRow(row);
            }

            // One DataObject is created before the loop and reused, so rows added for earlier
            // pages are still in it when later pages are updated.
            persistence.update(dataObject);

        }while(actionExecutorBean.hasNext());
    }

    /**
     * Uses the same paging loop as fetchAndStoreObjects but stores nothing, and nothing is copied
     * into actionResult here.
     */
    public static void fetchObjects(IDMAMActionInput actionInput, IDMAMActionResult actionResult) throws Exception{

        IDMAMActionBuilderBean actionBuilderBean = new IDMAMActionBuilderBean(actionInput).build();
        IDMAMActionExecutorBean actionExecutorBean = new IDMAMActionExecutorBean(actionBuilderBean).build();
        IDMAMActionParserBean actionParserBean = new IDMAMActionParserBean(actionExecutorBean).build();

        do{

            actionExecutorBean.execute();
            actionParserBean.parse();

        }while(actionExecutorBean.hasNext());
    }

    /**
     * Runs a single execute and parse pass. The builder bean goes to the executor without build(),
     * so no class from APPFwActionBuilders runs for it.
     */
    public static void fetchDBObject(IDMAMActionInput actionInput, IDMAMActionResult actionResult) throws Exception{

        IDMAMActionBuilderBean actionBuilderBean = new IDMAMActionBuilderBean(actionInput);
        IDMAMActionExecutorBean actionExecutorBean = new IDMAMActionExecutorBean(actionBuilderBean).build();
        IDMAMActionParserBean actionParserBean = new IDMAMActionParserBean(actionExecutorBean).build();

        actionExecutorBean.execute();
        actionParserBean.parse();

        // Both the parsed payload and its status are copied, so callers can check the status
        // before using the result.
        actionResult.setResult(actionParserBean.getResult());
        actionResult.setResultStatus(actionParserBean.getResultStatus());

    }

    /**
     * Runs a single pass like fetchDBObject, but here the builder bean is built first, so its
     * builder class populates the API model.
     */
    public static void createObject(IDMAMActionInput actionInput, IDMAMActionResult actionResult) throws Exception{

        IDMAMActionBuilderBean actionBuilderBean = new IDMAMActionBuilderBean(actionInput).build();
        IDMAMActionExecutorBean actionExecutorBean = new IDMAMActionExecutorBean(actionBuilderBean).build();
        IDMAMActionParserBean actionParserBean = new IDMAMActionParserBean(actionExecutorBean).build();

        actionExecutorBean.execute();
        actionParserBean.parse();

        actionResult.setResult(actionParserBean.getResult());
        actionResult.setResultStatus(actionParserBean.getResultStatus());
    }

    /**
     * Only executes. No parser is created, so actionResult is left as passed in, and the builder
     * bean is not built.
     */
    public static void assignObjectToApp(IDMAMActionInput actionInput, IDMAMActionResult actionResult) throws Exception{

        IDMAMActionBuilderBean actionBuilderBean = new IDMAMActionBuilderBean(actionInput);
        IDMAMActionExecutorBean actionExecutorBean = new IDMAMActionExecutorBean(actionBuilderBean).build();

        actionExecutorBean.execute();
    }

    /**
     * Mirrors assignObjectToApp, with the same unbuilt builder bean and no parsing.
     */
    public static void unAssignObjectToApp(IDMAMActionInput actionInput, IDMAMActionResult actionResult) throws Exception{

        IDMAMActionBuilderBean actionBuilderBean = new IDMAMActionBuilderBean(actionInput);
        IDMAMActionExecutorBean actionExecutorBean = new IDMAMActionExecutorBean(actionBuilderBean).build();

        actionExecutorBean.execute();
    }
}
