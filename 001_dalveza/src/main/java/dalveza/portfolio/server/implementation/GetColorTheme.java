/*
 * Looks up a named colour theme and returns its stored text. invoke validates the session,
 * requires a non-empty name and reads the theme from the database. It throws ItemNotFound when no
 * theme has that name.
 */
package dalveza.portfolio.server.implementation;

import dalveza.esp.exception.InvalidCredentialsException;
import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;
import dalveza.portfolio.util.ValidationUtils;

public class
GetColorTheme
 implements
  Invocable<String>
{

  private String sessionId;
  private String name;

  public
  GetColorTheme(
      String sessionId,
      String name
      )
  {
    this.sessionId = sessionId;
    this.name = name;
  }


  public
  String
  invoke()
   throws
    DamEspException
  {
    try
      {
        // The session is validated before the name, so an invalid session is reported even when
        // the name is also missing.
        SessionFactory.getInstance().validate(sessionId);
      }
    catch (InvalidCredentialsException ice)
      {
        throw DamEspException.damEspExceptionForEspException(ice);
      }

    ValidationUtils.checkNullOrEmptyParameter(name, "name");

    String colorTheme;
    try
      {
       // Database errors are wrapped; a null result means the theme does not exist.
       colorTheme = new DB().getColorTheme(name);
      }
    catch (Exception e)
      {
        throw DamEspException.damEspExceptionForException(e);
      }

    if (colorTheme == null)
      {
        // The message contains the requested name, for example "The color theme 'dark' was not
        // found".
        throw new DamEspException
                   (FaultCode.ItemNotFound,
                          "The color theme '" + name + "' was not found");
      }
    return colorTheme;
  }
}
