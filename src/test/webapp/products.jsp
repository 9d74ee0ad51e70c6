<%@ taglib uri="pelravex-common" prefix="p" %>
<% request.setAttribute("products", new com.pelravex.query.resolver.data.Query("product.all")); %>
<html><body><h1>Products priced from ?min= to ?max=</h1><ul>
<p:numericRangeHashFilter hashKey="PRICE" minValue="${param.min}" maxValue="${param.max}">
<p:qrIterator id="row" queryKey="products"><li>${row.ID} ${row.NAME}: ${row.PRICE}</li></p:qrIterator>
</p:numericRangeHashFilter>
</ul></body></html>
