<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%-- Forward "autoClose" (AdminViewDispatchAction.autoClose): closes the popup window. --%>
<html><body><script type="text/javascript">window.close();</script></body></html>
