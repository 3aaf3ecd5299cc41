<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/portlet_2_0" prefix="portlet" %>
<p>Logon user: <b>${logonUser}</b></p>
<p>Roles: ${roles}</p>
<form method="post" action="<portlet:actionURL/>">
    <input type="hidden" name="screenId" value="user"/>
    <input type="hidden" name="eventId" value="show"/>
    <input type="submit" value="Show logon user"/>
</form>
