/*
 * Names two cleanup choices, each carrying a readable phrase that toString returns and fromString
 * maps back.
 */
package dalveza.portfolio.server.implementation.identity;

enum CleanupToken
{
  makePrivateGalleriesPublic("make private galleries public"),
  deletePrivateGalleries("delete private galleries");
  
  String token;
  
  CleanupToken(String token)
  {
    this.token = token;
  }
  
  public String toString()
  {
    return token;
  }
  
  /**
   * Matches the phrase exactly and case-sensitively, not the constant name; an unknown or null
   * name yields null.
   */
  public static CleanupToken fromString(String name)
  {
    CleanupToken result = null;
    
    for (CleanupToken t : CleanupToken.values())
    {
      if (t.token.equals(name))
      {
        result = t;
      }
    }
    
    return result;
  }
}
