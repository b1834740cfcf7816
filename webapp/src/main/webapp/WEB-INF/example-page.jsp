<%@ page contentType="text/html; charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><title>OAuth JS SDK example</title><script src="${pageContext.request.contextPath}/oauthjssdk/sdk.js"></script></head>
<body>
<div data-oauthjssdk></div>
</body>
</html>
