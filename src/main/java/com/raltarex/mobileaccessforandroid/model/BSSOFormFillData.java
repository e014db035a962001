package com.raltarex.mobileaccessforandroid.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Form-fill metadata of one connector: the domains it signs in to and its form template.
 */
public class BSSOFormFillData {

    private String connectorId;
    /**
     * Both start as an empty list and an empty template rather than null, so a connector without
     * form data still reads as empty.
     */
    public List<Domain> domain = new ArrayList<Domain>();
    public FormTemplate formTemplate = new FormTemplate();

    public String getConnectorId() {
        return connectorId;
    }

    public void setConnectorId(String connectorId) {
        this.connectorId = connectorId;
    }

    /**
     * A site of the connector on one platform; paths maps a path id such as "login" to its path.
     */
    public static class Domain {
        private String domain;
        private String site;
        private String platform;
        private String scheme;
        /**
         * There is no setter: getPaths returns this map itself, and paths are added through it.
         */
        private Map<String, String> paths = new HashMap<String, String>();

        public String getDomain() {
            return domain;
        }

        public void setDomain(String domain) {
            this.domain = domain;
        }

        public String getSite() {
            return site;
        }

        public void setSite(String site) {
            this.site = site;
        }

        public String getPlatform() {
            return platform;
        }

        public void setPlatform(String platform) {
            this.platform = platform;
        }

        public String getScheme() {
            return scheme;
        }

        public void setScheme(String scheme) {
            this.scheme = scheme;
        }

        public Map<String, String> getPaths() {
            return paths;
        }
    }

    /**
     * The login form: how to find it (name, id, action), its input fields and the pages that tell
     * success, failure and an expired password.
     */
    public static class FormTemplate {
        private String site;
        private String name;
        private String id;
        private String action;
        private String success;
        private String failure;
        private String expiredpw;
        /**
         * Like paths, filled through the list that getInputfield returns; there is no setter.
         */
        private List<String> inputfield = new ArrayList<String>();

        public void setSite(String site) {
            this.site = site;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getAction() {
            return action;
        }

        public void setAction(String action) {
            this.action = action;
        }

        public void setSuccess(String success) {
            this.success = success;
        }

        public void setFailure(String failure) {
            this.failure = failure;
        }

        public void setExpiredpw(String expiredpw) {
            this.expiredpw = expiredpw;
        }

        public List<String> getInputfield() {
            return inputfield;
        }
    }
}
