<?xml version="1.0" encoding="UTF-8"?>
<entry tableName="patient" alias="Patient">
	<item id="id" type="int" key="true" />
	<item id="name" type="string" />
	<item id="sex" type="string">
		<dic id="dic.gender" filter='["eq",["$","item.key"],["s","1"]]' />
	</item>
	<item id="lastModify" type="long" />
</entry>
