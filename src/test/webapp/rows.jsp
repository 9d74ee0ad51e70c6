<%@ taglib uri="pelravex-common" prefix="p" %>
<% request.setAttribute("rows", new com.pelravex.query.resolver.data.Query("rows")); %>
<p:numericRangeHashFilter hashKey="N" minValue="${param.min}">
<p:numericRangeHashFilter hashKey="N" maxValue="${param.max}">
<p:qrIterator id="row" queryKey="rows">[${row.NAME}]</p:qrIterator>
</p:numericRangeHashFilter>
</p:numericRangeHashFilter>
