package com.me.intelligence;

import com.me.devicemanagement.framework.server.queue.DCQueueHandler;
import com.me.devicemanagement.framework.server.util.HostJdbc;

import java.net.http.HttpResponse;

/**
 * Managed computers for job tests: the host-side rows a managed Windows computer has, and the agent's
 * uploads to the plug-in's servlets, each waiting until its queue has processed it. The plug-in's filter
 * lets agent data through only while the module is on (TestHost.enableModule); the status upload always.
 */
public final class Devices {

    public static final String DATA_QUEUE = "eiagent-data-queue";
    public static final String STATUS_QUEUE = "eiagent-status-update-queue";

    private Devices() {
    }

    /** A managed Windows 10 computer of customer 1 in no branch office. */
    public static void addComputer(long resourceId, String name) {
        addComputer(resourceId, name, "Windows 10 Professional Edition", "10.0.19045", null);
    }

    /**
     * A managed Windows computer of customer 1 (Resource, ManagedComputer 61, Computer, InvComputer,
     * AgentContact, ResourceLiveStatus), in the branch office when one is given.
     */
    public static void addComputer(long resourceId, String name, String osName, String osVersion, Long branchOfficeId) {
        TestHost.base();
        long now = System.currentTimeMillis();
        HostJdbc.update("INSERT INTO Resource (RESOURCE_ID, NAME, DOMAIN_NETBIOS_NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES (?, ?, 'WORKGROUP', 1, 1)", resourceId, name);
        HostJdbc.update("INSERT INTO ManagedComputer (RESOURCE_ID, MANAGED_STATUS) VALUES (?, 61)", resourceId);
        HostJdbc.update("INSERT INTO Computer (RESOURCE_ID, OS_NAME, OS_VERSION, OS_PLATFORM) VALUES (?, ?, ?, 1)", resourceId, osName, osVersion);
        HostJdbc.update("INSERT INTO InvComputer (COMPUTER_ID, MODEL, COMPUTER_TYPE, TOTAL_RAM_MEMORY_GB) VALUES (?, 'Latitude 5420', 1, 16.0)", resourceId);
        HostJdbc.update("INSERT INTO AgentContact (RESOURCE_ID, LAST_CONTACT_TIME) VALUES (?, ?)", resourceId, now);
        HostJdbc.update("INSERT INTO ResourceLiveStatus (RESOURCE_ID, STATUS, STATUS_UPDATE_TIME) VALUES (?, 1, ?)", resourceId, now);
        if (branchOfficeId != null) {
            HostJdbc.update("INSERT INTO BranchMemberResourceRel (RESOURCE_ID, BRANCH_OFFICE_ID) VALUES (?, ?)", resourceId, branchOfficeId);
        }
    }

    /** A branch office of customer 1; returns its id. */
    public static long addBranchOffice(String name) {
        TestHost.base();
        return HostJdbc.update("INSERT INTO BranchOfficeDetails (BRANCH_OFFICE_NAME) VALUES (?)", name);
    }

    /** A host user of customer 1 (login, user and account id all id) holding the given roles. */
    public static void addUser(long id, String name, String... roles) {
        HostJdbc.update("INSERT INTO AaaLogin (LOGIN_ID, USER_ID, NAME) VALUES (?, ?, ?)", id, id, name);
        HostJdbc.update("INSERT INTO AaaAccount (ACCOUNT_ID, LOGIN_ID) VALUES (?, ?)", id, id);
        HostJdbc.update("INSERT INTO LoginUserCustomerMapping (DC_USER_ID, CUSTOMER_ID) VALUES (?, 1)", id);
        for (String role : roles) {
            HostJdbc.update("INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) SELECT ?, ROLE_ID FROM AaaRole WHERE NAME = ?", id, role);
        }
    }

    /** A static computer group of customer 1 with the given members. */
    public static void addCustomGroup(long groupId, String name, long... members) {
        TestHost.base();
        HostJdbc.update("INSERT INTO Resource (RESOURCE_ID, NAME, DOMAIN_NETBIOS_NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES (?, ?, '--', 101, 1)", groupId, name);
        HostJdbc.update("INSERT INTO CustomGroup (RESOURCE_ID, GROUP_TYPE, GROUP_CATEGORY) VALUES (?, 1, 1)", groupId);
        HostJdbc.update("INSERT INTO CustomGroupExtn (RESOURCE_ID, CREATED_BY, OWNED_BY) VALUES (?, 1, 1)", groupId);
        for (long member : members) {
            HostJdbc.update("INSERT INTO CustomGroupMemberRel (GROUP_RESOURCE_ID, MEMBER_RESOURCE_ID) VALUES (?, ?)", groupId, member);
        }
    }

    /** The id of the seeded default rule of a rule template (e.g. "app-crash"). */
    public static String ruleId(String templateName) {
        return String.valueOf(HostJdbc.value("SELECT MIN(r.RULE_ID) FROM Rule r JOIN RuleTemplate t ON t.RULE_TEMPLATE_ID = r.RULE_TEMPLATE_ID WHERE t.TEMPLATE_NAME = ?", templateName));
    }

    /** The stored value of an EI parameter (EIParams), or null when unset. */
    public static String eiParam(String name) {
        return (String) HostJdbc.value("SELECT PARAM_VALUE FROM EIParams WHERE PARAM_NAME = ?", name);
    }

    /**
     * Posts one result to /intelligence/agentData as the agent of resourceId does (ruleId null: the
     * by-rule-key form), then waits until the data queue has processed it.
     */
    public static HttpResponse<String> upload(long resourceId, String ruleId, String contentType, String body) {
        String query = "agentResourceIdentifier=" + resourceId + "&ResourceID=" + resourceId + "&customerId=" + TestHost.CUSTOMER
                + (ruleId == null ? "" : "&ruleId=" + ruleId);
        return post("/intelligence/agentData?" + query, contentType, body, DATA_QUEUE);
    }

    /** Posts one status report to /intelligence/agentStatusUpdate as the agent of resourceId does, and waits for its queue. */
    public static HttpResponse<String> statusUpload(long resourceId, String statusJson) {
        return post("/intelligence/agentStatusUpdate?agentResourceIdentifier=" + resourceId + "&ResourceID=" + resourceId
                + "&customerId=" + TestHost.CUSTOMER, "application/json", statusJson, STATUS_QUEUE);
    }

    /** Makes the computer EI-managed as its agent does: reports the EI component installed (STATUS 1). */
    public static void manage(long resourceId) {
        HttpResponse<String> response = statusUpload(resourceId,
                "{\"components\":[{\"status\":\"1\",\"remarks\":\"dc.db.component.install_success\",\"version\":\"1.0.0\"}]}");
        if (response.statusCode() != 200) {
            throw new IllegalStateException("Status upload answered " + response.statusCode());
        }
    }

    private static HttpResponse<String> post(String path, String contentType, String body, String queue) {
        HttpResponse<String> response = TestHost.call("POST", path, body, "Content-Type", contentType);
        try {
            if (!DCQueueHandler.awaitIdle(queue, 20000)) {
                throw new IllegalStateException("Queue " + queue + " still busy");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
        return response;
    }
}
