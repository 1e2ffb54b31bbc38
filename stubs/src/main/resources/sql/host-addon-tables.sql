-- Stand-in for the host's add-on registry and message framework tables (H2 2.2), used by
-- AddOnHandler and MessageProvider of the host stand-in. Names unquoted; no foreign keys.

-- The last status an add-on was enabled or disabled with (add_on_name, status of the request).
CREATE TABLE IF NOT EXISTS HostAddOn (
    ADD_ON_NAME VARCHAR(100) NOT NULL PRIMARY KEY,
    STATUS INTEGER NOT NULL,
    MODIFIED_TIME BIGINT NOT NULL
);

-- The same, per customer (AddOnHandler.updateAddOnStatusForCustomers).
CREATE TABLE IF NOT EXISTS HostAddOnCustomer (
    ADD_ON_NAME VARCHAR(100) NOT NULL,
    CUSTOMER_ID BIGINT NOT NULL,
    STATUS INTEGER NOT NULL,
    MODIFIED_TIME BIGINT NOT NULL,
    PRIMARY KEY (ADD_ON_NAME, CUSTOMER_ID)
);

-- A message the host can show: MSG_TITLE and MSG_CONTENT are keys of the message bundle;
-- MSG_GROUP_NAME is the name the code hides and unhides it by.
CREATE TABLE IF NOT EXISTS HostMessage (
    MSG_NAME VARCHAR(100) NOT NULL PRIMARY KEY,
    MSG_GROUP_NAME VARCHAR(100) NOT NULL,
    MSG_TITLE VARCHAR(255),
    MSG_CONTENT VARCHAR(255)
);

-- Hidden or shown per message group and customer; a group with no row here is hidden.
CREATE TABLE IF NOT EXISTS HostMessageStatus (
    MSG_GROUP_NAME VARCHAR(100) NOT NULL,
    CUSTOMER_ID BIGINT,
    IS_HIDDEN BOOLEAN NOT NULL
);
