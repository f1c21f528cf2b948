/*
 * Serves host-name autocomplete results as a JSON array. doGet turns the search term and the
 * group, AS/400 and FIM flags into one query over hosts joined with their group mapping, group and
 * details, and populateValues renders each matching host row as a JSON object. POST requests are
 * handled the same way.
 */
package com.adventnet.sa.webclient;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class SearchHosts extends HttpServlet {

  private static final Logger LOGGER = Logger.getLogger(SearchHosts.class.getName()); 

  /* (non-Javadoc)
   * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
   */
  @Override
  protected void doGet(HttpServletRequest request, HttpServletResponse response)throws ServletException, IOException 
  {
    String term = request.getParameter("term");
    String isGroupSearch=request.getParameter("isGroupSearch");
    String group = request.getParameter("group");
    String isAS400 = request.getParameter("isAS400");
    String isFIM = request.getParameter("isFIM");

    try{
      PrintWriter out = response.getWriter();
      Table tb = new Table("Hosts");
        SelectQueryImpl sq = new SelectQueryImpl(tb);
        sq.addSelectColumn(new Column("Hosts","*"));
        sq.addSelectColumn(new Column("HostGroup", "*"));
        sq.addSelectColumn(new Column("HostGroupMapping", "*"));
        sq.addSelectColumn(new Column("HostDetails", "*"));
        // Inner joins, so a host lacking a group mapping or a details row never appears in the
        // results.
        Join joinTbls1 = new Join("Hosts", "HostGroupMapping", new String[] {"HOST_ID" }, new String[] {"HOSTID" }, Join.INNER_JOIN);
        Join joinTbls2 = new Join("HostGroupMapping", "HostGroup", new String[] {"GROUPID" }, new String[] {"ID" }, Join.INNER_JOIN);
        Join joinTbls3 = new Join("Hosts", "HostDetails", new String[] {"HOST_ID" }, new String[] {"HOST_ID" }, Join.INNER_JOIN);
        sq.addJoin(joinTbls1);
        sq.addJoin(joinTbls2);
        sq.addJoin(joinTbls3);
        // The term is wrapped in wildcards for a contains match; a missing term becomes the
        // literal pattern "*null*".
        Criteria c= new Criteria(new Column("Hosts","DISPLAY_NAME"),"*"+term+"*",QueryConstants.LIKE);
        if(Boolean.valueOf(isGroupSearch)) {
          // A missing or non-numeric group throws here; the outer catch prints it and nothing is
          // written to the response.
          c =c.and(new Criteria(new Column("HostGroup", "ID"),new Long(group),QueryConstants.EQUAL));
        }
        // The AS/400 flag switches between keeping only "IBM AS/400" hosts and excluding them, so
        // one of the two sets is always filtered out.
        c = c.and(new Criteria(new Column("HostDetails", "TYPE"),"IBM AS/400",Boolean.valueOf(isAS400)?QueryConstants.EQUAL:QueryConstants.NOT_EQUAL));
            
        // Restrict the result to hosts whose agent has an FIM request
        if(Boolean.valueOf(isFIM)) {
            Connection con = null;
            DataSet ds = null;
            StringBuffer agentIdList = new StringBuffer();
            Table table = new Table("FIM_AgentRequest");
            SelectQueryImpl sql = new SelectQueryImpl(table);
            sql.addSelectColumn(new Column("FIM_AgentRequest","AGENT_ID"));
            sql.setDistinct(true);
            try{
                con = RelationalAPI.getInstance().getConnection();
                // Errors while reading agent IDs are printed and the list keeps whatever was read
                // so far; the finally block closes the data set before the connection.
                ds = RelationalAPI.getInstance().executeQuery(sql, con);
                while(ds.next()){
                    agentIdList.append(((Long) ds.getValue(1)).toString());
                    agentIdList.append(",");
                }
            } catch (Exception e){
                e.printStackTrace();
            } finally {
                try{
                    if(ds != null) {
                    ds.close();
                    }
                    if(con != null) {
                    con.close();
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }
            } 
            // Drops the trailing comma, e.g. "4,9," becomes "4,9" and splits to {"4","9"}; with no
            // agents, splitting the empty string yields a single empty string for the IN
            // criterion.
            if(agentIdList.indexOf(",")>-1)
            agentIdList.delete((agentIdList.lastIndexOf(",")),agentIdList.length());
            Criteria fimCrit = new Criteria(new Column("HostDetails", "SLID"), agentIdList.toString().split(","), QueryConstants.IN);
            c = c.and(fimCrit);
        }
        
        sq.setCriteria(c);
      LOGGER.log(Level.FINER,"Criteria Data Obj is -----> "+sq);
      DataObject dobj = DataAccess.get(sq);
      Iterator itr = null;
      StringBuilder sb = null;
      if(!dobj.isEmpty())
      {
        itr = dobj.getRows("Hosts");
        sb = populateValues(dobj,sb,itr,"DISPLAY_NAME","HOST_ID","H",true);
      }
      // populateValues opens the array but never closes it, so the bracket is added here; with no
      // rows the fallback is "[{}]", not an empty array.
      if(sb!=null){
        sb = sb.append("]");
        out.println(sb);
      }
      else
        out.println(new StringBuilder("[{}]"));
    }catch(Exception e){
      e.printStackTrace();
    }
  }


  /* (non-Javadoc)
   * @see javax.servlet.http.HttpServlet#doPost(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
   */
  @Override
  protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    doGet(req, resp);
  }

  /**
   * Appends one JSON object per Hosts row, creating the builder with "[{" when sb is null and
   * continuing with ",{" otherwise; the caller adds the closing bracket. Details and group ID are
   * looked up by HOST_ID in the DataObject already fetched. Example output:
   * {"value":7,"ID":7,"label":"web01","group":"2","image":"...","type":"H"}. An exception stops
   * the loop and the text built so far is returned.
   */
  private StringBuilder populateValues(DataObject dobj, StringBuilder sb, Iterator itr,String name,String id,String type,boolean includeHostImage) {
    try
    {
      while(itr.hasNext())
      {
        Row r = (Row)itr.next();
        Row details = dobj.getRow("HostDetails",new Criteria(new Column("HostDetails", "HOST_ID"), (Long)r.get("HOST_ID"), QueryConstants.EQUAL));
        String image = (String)details.get("IMAGE"); 
        Row groupRow = dobj.getRow("HostGroupMapping",new Criteria(new Column("HostGroupMapping", "HOSTID"), (Long)r.get("HOST_ID"), QueryConstants.EQUAL));
        Long groupId = (Long)groupRow.get("GROUPID");
        String protocolName=(String)r.get(name);
        Long protocolID=(Long)r.get(id);
        sb = sb==null ? new StringBuilder("[{"):sb.append(",{");
        sb.append("\"value\":");
        sb.append(protocolID);
        sb.append(",");
        sb.append("\"ID\":");
        sb.append(r.get("HOST_ID"));
        sb.append(",");
        sb.append("\"label\":");
        // quote escapes the label; a null name is rendered as the text "null".
        sb.append(JSONObject.quote(String.valueOf(protocolName)));
        sb.append(",");
        sb.append("\"group\":");
        // The group ID is written as a quoted string, unlike the numeric value and ID fields.
        sb.append("\""+groupId+"\"");
        sb.append(",");
        if(includeHostImage){
        sb.append("\"image\":");
        sb.append(JSONObject.quote(String.valueOf(image)));
        sb.append(",");
        }
        sb.append("\"type\":");
        sb.append("\""+type+"\"");
        sb.append("}");
      }
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
    return sb;
  }
}
