package AlmeVio;

import java.io.File;

/**
 * Returns the last modified date and time for the specified file.
 * If the specified file does not exist an exception is thrown.
 * <p/>
 * The function requires a single argument that identifies the file which must be a valid file
 * which exists on the file system.
 */
public class FileModifiedTimeFunction extends AbstractFunction
{

  /**
   * Create an instance of the FILEMODIFIEDTIME function.
   */
  public FileModifiedTimeFunction()
  {
    // Initialise the super class.
    super("FILEMODIFIEDTIME",  
                          // Data type of the return value provided by this function.
                          java.sql.Types.TIMESTAMP,
                          1, 1);
  }

  
  /**
   * Determine the last modified date and time of the specified file.
   * @param context The context in which this function is evaluated.
   * @param arguments An array of the arguments for this expression.
   * @return An object that represents the result of the function evaluation.
   * @throws Exception if the file name is invalid or the file does not exist.
   */
  @Override
  public Object evaluate(EvalContext context, Object[] arguments)
          throws Exception
  {
    // Check the arguments.
    checkArguments(arguments);

    // Get the file name. An empty value raises an error.
    String path = converter
            .asString(arguments[0], (String)null);
    // An empty path is reported with an empty URI in the message.
    if (PlatformUtils.isNullOrEmpty(path))
      throw FunctionException.create("Function", "The URI is invalid '{0}'.", new Object[] {
                  ""});

    // Convert the path value into a local file name.
    File file;
    // The path is converted to a local path before the File is built, so URI-style input is
    // accepted.
    String tempUri = PlatformUtils.toLocalPath(path);
    try
    {
      file = new File(tempUri);
    }
    catch (Exception e)
    {
      throw FunctionException.create("Function", "The URI is invalid '{0}'.", new Object[] {
                  tempUri});
    }
    // Directories and missing paths are rejected the same way as an invalid URI.
    if (file == null || !file.exists() || !file.isFile())
    {
      throw FunctionException.create("Function", "The URI is invalid '{0}'.", new Object[] {
                  tempUri});
    }

    // Convert the file information to the correct data type and return it.
    return DateValue2.fromMillis(file.lastModified(), false).getValue();
  }
}
