/*
 * Adapts a BaseService into a ServiceProxy: an anonymous RemoteCallbackBase forwards full
 * responses and response chunks alike to processResponse, URLs to handleUrl and errors to
 * handleError.
 */
package AlmeVio;

class WrapperFactory
{
	public static ServiceProxy wrap(BaseService service, Object cb)
	{
		ServiceProxy w = createWrapper(service, cb);
		
		return w;
	}
	
	private static ServiceProxy createWrapper(final BaseService service, Object cb)
	{
		try
		{
			return new RemoteCallbackBase(service, cb)
			{
				@Override
				public void onResponse(byte[] ba, String mt, String contentType, String encoding, boolean[] dd)
				{
					service.processResponse(ba, mt, contentType, encoding, dd);
				}
				
				@Override
				public void onResponseChunk(byte[] ba, String mt, String contentType, String encoding, boolean[] dd)
				{
					service.processResponse(ba, mt, contentType, encoding, dd);
				}
				
				@Override
				public void onUrl(String url)
				{
					service.handleUrl(url);
				}
				
				@Override
				public void onError(CodedException ex, Object cb, Object context)
				{
					service.handleError(ex, cb, context);
				}
			};
		}
		catch (Throwable t)
		{			
			// Any throwable raised while building the wrapper is swallowed here, so wrap returns
			// null and callers must check for it.
			return null;
		}
	}
}
