package uk.co.privevel.resources;

/**
 * A resource (image, font, file) that could not be found or loaded.
 */
public class ResourceNotFoundException extends RuntimeException
{
	public ResourceNotFoundException(String message)
	{
		super(message);
	}

	/**
	 * The message becomes the cause's toString, its class name included.
	 */
	public ResourceNotFoundException(Throwable cause)
	{
		super(cause);
	}
}
