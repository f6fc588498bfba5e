create table messages (
    key varchar(255),
    confirmed boolean,
    namespace varchar(255),
    created_on timestamp
);
