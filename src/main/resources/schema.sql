-- Tables that MySQLWrapper reads and writes. Loaded into the database that conf/SGConfiguration.conf
-- names; a block database or a sub-level database (<block database>_<sub-level name>) is made from
-- the same file and uses its chunk and block tables.

-- Outside a cluster a repository's repo_id and global_repo_id are the same number.
CREATE TABLE IF NOT EXISTS repository (
	repo_id INT PRIMARY KEY,
	global_repo_id INT NOT NULL,
	repo_type INT NOT NULL,
	repo_name VARCHAR(255) NOT NULL DEFAULT '',
	repo_path VARCHAR(1024) NOT NULL DEFAULT '',
	replication_enabled INT NOT NULL DEFAULT 0,
	disk_level_db INT NOT NULL DEFAULT 0,
	vacuum_status INT NOT NULL DEFAULT 1,
	access_key VARCHAR(1024) NOT NULL DEFAULT '',
	secret_key VARCHAR(1024) NOT NULL DEFAULT '',
	bucket_name VARCHAR(255) NOT NULL DEFAULT '',
	end_point VARCHAR(255) NOT NULL DEFAULT '',
	region VARCHAR(64) NOT NULL DEFAULT '',
	use_ssl INT NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS partner_proxy (
	proxy_config_id INT PRIMARY KEY,
	is_proxy_available INT NOT NULL DEFAULT 0,
	proxy_name VARCHAR(255) NOT NULL DEFAULT '',
	proxy_port INT NOT NULL DEFAULT 0,
	proxy_type INT NOT NULL DEFAULT 0,
	proxy_user_name VARCHAR(255) NOT NULL DEFAULT '',
	proxy_password VARCHAR(255) NOT NULL DEFAULT '',
	is_proxy_updated INT NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS menu_notifications (
	id INT AUTO_INCREMENT PRIMARY KEY,
	sg_group_id INT NOT NULL,
	error_code INT NOT NULL,
	content TEXT NOT NULL,
	is_read INT NOT NULL DEFAULT 0,
	notification_type INT NOT NULL DEFAULT 1
);

-- upload_status: 0 pending, 1 handed to an upload thread. upload_type: 1 file, 2 folder.
CREATE TABLE IF NOT EXISTS cloud_upload_file_master (
	id INT AUTO_INCREMENT PRIMARY KEY,
	global_repo_id INT NOT NULL,
	cluster_id INT NOT NULL DEFAULT 0,
	sub_domain_id INT NOT NULL DEFAULT 0,
	local_file_name VARCHAR(1024) NOT NULL,
	s3_file_key VARCHAR(1024) NOT NULL,
	upload_type INT NOT NULL DEFAULT 1,
	keep_local INT NOT NULL DEFAULT 0,
	sg_group_id INT NOT NULL DEFAULT 0,
	upload_status INT NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS cluster_details (
	cluster_id INT PRIMARY KEY,
	cluster_name VARCHAR(255) NOT NULL
);

CREATE TABLE IF NOT EXISTS cluster_servers (
	sub_domain_id INT PRIMARY KEY,
	cluster_id INT NOT NULL,
	server_id VARCHAR(255) NOT NULL
);

CREATE TABLE IF NOT EXISTS vacuum_session (
	session_id INT AUTO_INCREMENT PRIMARY KEY,
	repo_id INT NOT NULL,
	start_time TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP
);

-- cloud_connection 2: the backup's block index is in MongoDB.
CREATE TABLE IF NOT EXISTS backup_group (
	backup_group_id INT PRIMARY KEY,
	repo_id INT NOT NULL,
	backup_name VARCHAR(255) NOT NULL,
	client_name VARCHAR(255) NOT NULL,
	plugin_id INT NOT NULL DEFAULT 0,
	backup_type INT NOT NULL DEFAULT 0,
	block_db_name VARCHAR(64),
	cloud_connection INT NOT NULL DEFAULT 1
);

-- parent_name: the VM (or other item) a sub-level such as a disk belongs to.
CREATE TABLE IF NOT EXISTS sub_levels (
	client_name VARCHAR(255) NOT NULL,
	backup_name VARCHAR(255) NOT NULL,
	parent_name VARCHAR(255) NOT NULL,
	sub_level_name VARCHAR(64) NOT NULL
);

-- vacuum_status: 0 idle, 1 a vacuum under way (left at 1 when it stopped half way).
CREATE TABLE IF NOT EXISTS chunk_files (
	cfid INT PRIMARY KEY,
	repo_id INT NOT NULL,
	chunk_path VARCHAR(1024) NOT NULL,
	is_filled INT NOT NULL DEFAULT 1,
	is_replicated INT NOT NULL DEFAULT 0,
	vacuum_status INT NOT NULL DEFAULT 0
);

-- Block tables: the chunk's extension names the table (.sgcf, .bdm, .fbm).
CREATE TABLE IF NOT EXISTS block_seek_pos (
	block_id BIGINT AUTO_INCREMENT PRIMARY KEY,
	cfid INT NOT NULL,
	block_offset BIGINT NOT NULL,
	block_length INT NOT NULL,
	is_deleted INT NOT NULL DEFAULT 0
);
CREATE TABLE IF NOT EXISTS backup_directories_chunk_details LIKE block_seek_pos;
CREATE TABLE IF NOT EXISTS full_backup_chunk_details LIKE block_seek_pos;
