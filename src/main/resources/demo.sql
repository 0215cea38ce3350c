create table patient (id int primary key, name varchar(50), sex varchar(1), lastModify bigint);
insert into patient values (1, 'Zhang San', '1', 1767225600000);
insert into patient values (2, 'Li Si', '2', null);
