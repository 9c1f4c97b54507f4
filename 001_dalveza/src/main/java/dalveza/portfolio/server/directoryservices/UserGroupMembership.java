package dalveza.portfolio.server.directoryservices;

public class UserGroupMembership {

    public UserGroupMembership() {

    }

    public UserGroupMembership(String accountName, String group, String role) {

        userAccountName = accountName;
        groupUuid = group;
        roleUuid = role;
    }

    // as per AD:
    public String userAccountName;

    // either old (pre-promotion) catalog GUID, new mapped AD workgroup 
    // (catalog) GUID, or kAnyWorkgroup:

    public static final String kAnyWorkgroup = "*";
    public String groupUuid;

    // role UUID:
    public String roleUuid;
    
}
