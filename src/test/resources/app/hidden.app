<application name="Not allowed to role.admin"/>
