package AlmeVio;

/** Where the HTTP exchange being served is found; see HttpContext. */
class RequestHolder { static HttpContext current() { return HttpContext.current(); } }
