package com.raltarex.mobileaccessforandroid.model;

/**
 * Holds URLs and the JSON strings for a form-fill instance. The inner classes are non-static, so
 * they can only be created through an outer instance.
 */
public class BSSOFormNameInstance {
	/**
	 * @return the endPointUrl
	 */
	public String getEndPointUrl() {
		return endPointUrl;
	}
	/**
	 * @param endPointUrl the endPointUrl to set
	 */
	public void setEndPointUrl(String endPointUrl) {
		this.endPointUrl = endPointUrl;
	}
	/**
	 * @return the loginUrl
	 */
	public String getLoginUrl() {
		return loginUrl;
	}
	/**
	 * @param loginUrl the loginUrl to set
	 */
	public void setLoginUrl(String loginUrl) {
		this.loginUrl = loginUrl;
	}
	private String endPointUrl;
	public class FormValues {
		private String jsonValues;

		/**
		 * @return the jsonValues
		 */
		public String getJsonValues() {
			return jsonValues;
		}

		/**
		 * @param jsonValues the jsonValues to set
		 */
		public void setJsonValues(String jsonValues) {
			this.jsonValues = jsonValues;
		}

		
	}
	public class FormNameId {
		private String jsonForm;

		/**
		 * @return the jsonForm
		 */
		public String getJsonForm() {
			return jsonForm;
		}

		/**
		 * @param jsonForm the jsonForm to set
		 */
		public void setJsonForm(String jsonForm) {
			this.jsonForm = jsonForm;
		}
	}	
	private String loginUrl;
	private FormValues namedValues = new FormValues();
	private FormNameId formNameId = new FormNameId();
	/**
	 * @return the namedValues
	 */
	public FormValues getNamedValues() {
		return namedValues;
	}
	/**
	 * @param namedValues the namedValues to set
	 */
	public void setNamedValues(FormValues namedValues) {
		this.namedValues = namedValues;
	}
	/**
	 * @return the Instance
	 */
	public FormNameId getInstance() {
		return formNameId;
	}
	/**
	 * @param formName the instance to set
	 */
	public void setInstance(FormNameId formName) {
		this.formNameId = formName;
	}
}
