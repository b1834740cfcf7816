<%@ page contentType="text/html; charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><title>Login</title></head>
<body>
<form method="get" action="${pageContext.request.contextPath}/UI/Login" target="_top"><button type="submit">Login</button></form>
</body>
</html>
