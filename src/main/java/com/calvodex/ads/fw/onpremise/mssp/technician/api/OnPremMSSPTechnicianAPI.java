package com.calvodex.ads.fw.onpremise.mssp.technician.api;

import com.adventnet.authentication.PasswordException;
import com.adventnet.persistence.DataAccessException;
import com.calvodex.ads.fw.authentication.ADSProductAuthenticator;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.onpremise.delegation.util.TechnicianUtil;
import com.calvodex.ads.fw.onpremise.mssp.technician.adapter.OnPremMSSPTechnicianAdapter;
import com.calvodex.ads.fw.onpremise.mssp.technician.adapter.OnPremMSSPTechnicianAdapterParams;
import com.calvodex.ads.fw.onpremise.mssp.technician.util.OnPremMSSPTechnicianUtil;
import com.calvodex.ads.fw.onpremise.mssp.util.OnPremMSSPUtil;
import com.calvodex.ads.fw.util.CommonUtil;

import java.io.IOException;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class interacts with the client request handler to intrepret the comand,
 * calls respective adapter and returns back the response using response
 * builder.
 *
 */

public class OnPremMSSPTechnicianAPI {
	private static final Logger LOGGER = Logger.getLogger("ADSLogger");

	private static volatile OnPremMSSPTechnicianAPI instance = null;

	private static final int MAX_EXECUTORS = Runtime.getRuntime().availableProcessors();
	private static OnPremMSSPTechnicianAdapter msspTechnicianAdapter;

	/*
	 * RequestPreExecutor will initialize provied request, response parameters and additional params (if needed)
	 * 1) Validate request 2) executes the request and loads the final result. Sub
	 * classes of this need to implement two main methods, isValidRequest() and
	 * execute().
	 */
	abstract static class RequestPreExecutor {
		ClientRequestHandler requestHandler;
		String mtCall;
		ResponseBuilder responseBuilder;
		Locale locale;
		JSONObject params;
		OnPremMSSPTechnicianAdapterParams technicianAdapterParams;
		ExecutorService executorService;

		public RequestPreExecutor(HttpServletRequest req, HttpServletResponse resp) {
			this.requestHandler = new ClientRequestHandler(req, resp);
			this.technicianAdapterParams = new OnPremMSSPTechnicianAdapterParams();
			this.responseBuilder = new ResponseBuilder();
			this.technicianAdapterParams.setResponseBuilder(responseBuilder);
			this.mtCall = req.getParameter("mTCall");
			this.locale = requestHandler.getLocale();
			this.technicianAdapterParams.setLocale(locale);

			if (req.getParameter("params") != null) {
				this.params = new JSONObject(req.getParameter("params"));
				technicianAdapterParams.setParams(params);
			}

			setAdditionalParams(req);
		}

		public RequestPreExecutor(HttpServletRequest req, HttpServletResponse resp, ExecutorService executorService) {
			this(req, resp);
			this.executorService = executorService;
		}

		void setAdditionalParams(HttpServletRequest request) {

		}

		abstract boolean isValidRequest() throws Exception;

		abstract void execute() throws Exception;

		/*
		 * Check if request is valid, if response is success then executes the request
		 * and loads the final result.
		 */
		public void getResult() throws IOException {
			try {
				if (isValidRequest()) {
					execute();
				}
				if (!mtCall.contains("get")) {
					OnPremMSSPTechnicianUtil.loadClientComponentTechnicianDetails();
				}
			} catch (JSONException e) {
				LOGGER.log(Level.SEVERE, "JSON Exception occurred during operation : {0} - {1}", new Object[] { mtCall, e });
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(9002));
			} catch (PasswordException e) {
				LOGGER.log(Level.SEVERE, "Password Exception occurred during operation : {0} - {1}", new Object[] { mtCall, e });
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(9002));
			} catch (DataAccessException e) {
				LOGGER.log(Level.SEVERE, "DataAccess Exception occurred during operation : {0} - {1}", new Object[] { mtCall, e });
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(9002));
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception occurred during operation : {0} - {1}", new Object[] { mtCall, e });
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(9002));
			} finally {
				if (this.executorService != null) {
					this.executorService.shutdown();
				}
			}

			requestHandler.setContentType(ResponseType.APPLICATIONJSON);
			requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
		}

	}

	// Initializes the technician adapter from OnPremMSSPUtil
	private OnPremMSSPTechnicianAPI() {
		try {
			msspTechnicianAdapter = OnPremMSSPUtil.getOnPremMSSPTechnicianAdapter();
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Dependency injection failed in OnPremMSSPTechnicianAPI");
		}
	}

	/**
	 * Returns this class instance.
	 * 
	 * @return OnPremMSSPTechnicianAPI instance
	 */
	public static OnPremMSSPTechnicianAPI getInstance() {
		if (instance == null) {
			synchronized (OnPremMSSPTechnicianAPI.class) {
				if (instance == null) {
					instance = new OnPremMSSPTechnicianAPI();
				}
			}
		}
		return instance;
	}

	/**
	 * Add technician
	 *
	 * @param request  the {@link HttpServletRequest}
	 * @param response the {@link HttpServletResponse}
	 * @return the string
	 * @throws Exception the Exception
	 */
	public String addTechnician(HttpServletRequest request, HttpServletResponse response) throws Exception {
		RequestPreExecutor preExecutor = new RequestPreExecutor(request, response, Executors.newFixedThreadPool(MAX_EXECUTORS)) {
			@Override
			boolean isValidRequest() throws Exception {
				JSONArray userDetails = params.getJSONArray("userDetails");

				if (TechnicianUtil.isTechnicianExists(userDetails)) {
					responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(2000));
					return false;
				}
				if (OnPremMSSPTechnicianUtil.isTechnicianPricingEnabled() && OnPremMSSPTechnicianUtil.isPurchasedTechniciansExhausted()) { // Check license exhausted condition
					responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(70015));
					return false;
				}
				
				return true;
			}

			@Override
			void execute() throws Exception {
				technicianAdapterParams.setExecutorService(executorService);
				msspTechnicianAdapter.addTechnician(technicianAdapterParams);
			}
		};

		preExecutor.getResult();
		return null;
	}

	/**
	 * Edit technician
	 *
	 * @param request  the {@link HttpServletRequest}
	 * @param response the {@link HttpServletResponse}
	 * @return the string
	 * @throws Exception the Exception
	 */
	public String updateTechnician(HttpServletRequest request, HttpServletResponse response) throws Exception {
		RequestPreExecutor preExecutor = new RequestPreExecutor(request, response, Executors.newFixedThreadPool(MAX_EXECUTORS)) {
			HttpServletRequest servletRequest;
			@Override
			void setAdditionalParams(HttpServletRequest request) {
				servletRequest = request;
			}
			@Override
			boolean isValidRequest() {
				if (TechnicianUtil.hasDefaultAdminDetails(params)) {
					LOGGER.log(Level.SEVERE, "Hacking Attempt , Default admin user role cannot be modified");
					responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(9001));
					return false;
				}
				// The current password must be valid before it can be changed
				if (params.has("CURRENT_PASSWORD")) {
					String userName = params.getJSONArray("userDetails").getJSONObject(0).getJSONArray("userList").getString(0);
					String password = params.getString("CURRENT_PASSWORD");
					return isValidProductUser(userName, password, responseBuilder, locale);
				}
				return true;
			}

			@Override
			void execute() throws Exception {
				technicianAdapterParams.setExecutorService(executorService);
				msspTechnicianAdapter.editTechnician(technicianAdapterParams);
			}
		};

		preExecutor.getResult();
		return null;
	}

	/**
	 * Remove technician
	 *
	 * @param request  the {@link HttpServletRequest}
	 * @param response the {@link HttpServletResponse}
	 * @return the string
	 * @throws Exception the Exception
	 */
	public String deleteTechnicians(HttpServletRequest request, HttpServletResponse response) throws Exception {
		RequestPreExecutor preExecutor = new RequestPreExecutor(request, response, Executors.newFixedThreadPool(MAX_EXECUTORS)) {
			@Override
			boolean isValidRequest() {
				long technicianId = params.getLong("TECHNICIAN_ID");
				JSONObject responseObj = new JSONObject();
				boolean isActionAllowed = TechnicianUtil.isActionAllowed(new Long[] { technicianId }, responseObj);
				if (responseObj.has("STATUS_CODE")) {
					responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(responseObj.getInt("STATUS_CODE")));
				}
				return isActionAllowed;
			}

			@Override
			void execute() throws Exception {
				ExecutorService executorService = Executors.newFixedThreadPool(MAX_EXECUTORS);
				technicianAdapterParams.setExecutorService(executorService);
				msspTechnicianAdapter.deleteTechnician(technicianAdapterParams);
			}
		};

		preExecutor.getResult();
		return null;
	}

	/**
	 * Enable/Disable technician
	 *
	 * @param request  the {@link HttpServletRequest}
	 * @param response the {@link HttpServletResponse}
	 * @return the string
	 * @throws Exception the Exception
	 */
	public String enableDisableTechnicians(HttpServletRequest request, HttpServletResponse response) throws Exception {
		RequestPreExecutor preExecutor = new RequestPreExecutor(request, response, Executors.newFixedThreadPool(MAX_EXECUTORS)) {
			@Override
			boolean isValidRequest() {
				long technicianId = params.getLong("TECHNICIAN_ID");
				JSONObject responseObj = new JSONObject();
				boolean isActionAllowed = TechnicianUtil.isActionAllowed(new Long[] { technicianId }, responseObj);
				if (responseObj.has("STATUS_CODE")) {
					responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(responseObj.getInt("STATUS_CODE")));
				}

				if (OnPremMSSPTechnicianUtil.isTechnicianPricingEnabled() && OnPremMSSPTechnicianUtil.isPurchasedTechniciansExhausted() && params.getBoolean("IS_ENABLED")) { // Check license exhausted condition
					responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(70015));
					return false;
				}

				return isActionAllowed;
			}

			@Override
			void execute() throws Exception {
				ExecutorService executorService = Executors.newFixedThreadPool(MAX_EXECUTORS);
				technicianAdapterParams.setExecutorService(executorService);
				msspTechnicianAdapter.enableDisableTechnician(technicianAdapterParams);
			}
		};

		preExecutor.getResult();
		return null;
	}

	/**
	 * Syncs the technician after validating the given user's credentials.
	 *
	 * @param request  the {@link HttpServletRequest}
	 * @param response the {@link HttpServletResponse}
	 * @return NULL
	 * @throws Exception the Exception
	 */
	public String syncTechnician(HttpServletRequest request, HttpServletResponse response) throws Exception {
		RequestPreExecutor preExecutor = new RequestPreExecutor(request, response, Executors.newFixedThreadPool(MAX_EXECUTORS)) {
			@Override
			boolean isValidRequest() throws Exception {
				JSONObject userDetailsReq = params.getJSONObject("userDetails");
				String userName = userDetailsReq.getString("userName");
				Long technicianID = userDetailsReq.getLong("TECHNICIAN_ID");
				String password = params.getString("PASSWORD");
				if (!Objects.equals(UserHandler.getUserId(), technicianID) && UserHandler.isAdmin(UserHandler.getUserId())) {
					return isValidProductUser(userName, password, responseBuilder, locale);
				}
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7426));
				return false;
			}

			@Override
			void execute() throws Exception {
				ExecutorService executorService = Executors.newFixedThreadPool(MAX_EXECUTORS);
				technicianAdapterParams.setExecutorService(executorService);
				msspTechnicianAdapter.syncTechnician(technicianAdapterParams);
			}
		};

		preExecutor.getResult();
		return null;
	}

	/**
	 * get technician details like number of available technician, max technical,
	 * expire date etc..
	 *
	 * @param request  the {@link HttpServletRequest}
	 * @param response the {@link HttpServletResponse}
	 * @return the string
	 * @throws Exception the Exception
	 */
	public String getTechnicianDetails(HttpServletRequest request, HttpServletResponse response) throws Exception {
		RequestPreExecutor preExecutor = new RequestPreExecutor(request, response) {
			@Override
			boolean isValidRequest() {
				return true;
			}

			@Override
			void execute() throws Exception {
				msspTechnicianAdapter.getTechnicianDetails(technicianAdapterParams);
			}
		};

		preExecutor.getResult();
		return null;
	}

	public String getTechnicianSyncDetails(HttpServletRequest request, HttpServletResponse response) throws Exception {
		RequestPreExecutor preExecutor = new RequestPreExecutor(request, response) {
			@Override
			boolean isValidRequest() throws Exception {
				long technicianID = params.getLong("TECHNICIAN_ID");
				if (CommonUtil.getUserDetails(technicianID).isEmpty()) {
					responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
				} else if (Objects.equals(UserHandler.getUserId(), technicianID) || UserHandler.isAdmin(UserHandler.getUserId())) {
					return true;
				} else {
					responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7426));
				}
				return false;
			}

			@Override
			void execute() throws Exception {
				msspTechnicianAdapter.getTechnicianSyncDetails(technicianAdapterParams);
			}
		};
		preExecutor.getResult();
		return null;
	}

	/**
	 * The method validates the technician based on either username and password using ADS product authenticator
	 *
	 * @param userName        The userName
	 * @param password        The password of user
	 * @param responseBuilder The {@link ResponseBuilder}
	 * @param locale          The locale
	 * @return true if valid user
	 */
	private boolean isValidProductUser(String userName, String password, ResponseBuilder responseBuilder, Locale locale) {
		try {
			ADSProductAuthenticator authenticator = new ADSProductAuthenticator();
			authenticator.isValidProductUser(userName, password);
			return true;
		} catch (Exception e) {
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(Long.valueOf(9)));
			try {
				ADSResourceBundle resourceBundle = I18N.getInstance().getBundle(locale);
				responseBuilder.setCustomStatusMsg(resourceBundle.handleGetObject("ads.mssp.technician.authentication_failed", new String[] { userName }));
			} catch (Exception error) {
				LOGGER.log(Level.WARNING, "Failed to load ResourceBundle");
			}
		}
		return false;
	}

}
