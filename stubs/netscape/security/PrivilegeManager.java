package netscape.security;

/**
 * Stand-in for the class of the same name that only a Netscape browser VM provides. It lets
 * Dmcl40 compile and is not packaged: on any other VM Dmcl40 never calls it.
 */
public class PrivilegeManager
{
    public static void enablePrivilege(String privilege)
    {
    }
}
