-- LorviVex tables and the scan view, for PostgreSQL. Unquoted names fold to lower case.

create table smnswr_agent (
    smnswr_agent_GUID serial primary key,
    smnswr_agent_Name text,
    smnswr_agent_Server text,
    smnswr_agent_Server_Agent text,
    smnswr_agent_Type text,
    smnswr_agent_OwnerID integer
);

create table smnswr_scanlist (
    smnswr_scan_GUID serial primary key,
    smnswr_scan_AgentID integer references smnswr_agent,
    smnswr_scan_Name text,
    smnswr_scan_Enabled integer,
    smnswr_scan_IPAddress text,
    smnswr_scan_CertPath text,
    smnswr_scan_TrustedRootCA_JKS integer,
    smnswr_scan_TrustedPublishers_P12 integer,
    smnswr_scan_IntermediateCA_KDB integer,
    smnswr_scan_ThirdPartyCA_Cert integer,
    smnswr_scan_SingleCerts text,
    smnswr_scan_Frequency integer,
    smnswr_scan_NextRun timestamp,
    smnswr_scan_RunNow boolean
);

create table smnswr_host (
    smnswr_host_GUID serial primary key,
    smnswr_host_Name text,
    smnswr_host_IPAddress text,
    smnswr_host_IPv6Address text,
    smnswr_host_OwnerId integer
);

create table smnswr_log (
    smnswr_log_GUID serial primary key,
    smnswr_log_Process text,
    smnswr_log_StartTime timestamp,
    smnswr_log_Status text,
    smnswr_log_EndTime timestamp,
    smnswr_log_Results text
);

create table smnswr_keystorepwds (
    smnswr_pwds_Passwords text
);

create table smnswr_certificatestemp (
    smnswr_temp_GUID text,
    smnswr_temp_HostID integer,
    smnswr_temp_Alias text,
    smnswr_temp_Path text,
    smnswr_temp_Issuer text,
    smnswr_temp_Subject text,
    smnswr_temp_Algorithm text,
    smnswr_temp_SerialNumber text,
    smnswr_temp_Version integer,
    smnswr_temp_NotBeforeDate timestamp,
    smnswr_temp_NotAfterDate timestamp,
    smnswr_temp_OwnerID integer,
    smnswr_temp_LastScanDate timestamp
);

-- One row a scan, with the collector that runs it and that collector's owner.
create view agentscanlist_view as
select s.smnswr_scan_GUID as agview_GUID,
       s.smnswr_scan_Name as agview_scanname,
       a.smnswr_agent_Server_Agent as agview_agentname,
       a.smnswr_agent_OwnerID as agview_OwnerID,
       s.smnswr_scan_Enabled as agview_enabled,
       s.smnswr_scan_IPAddress as agview_IPAddress,
       s.smnswr_scan_CertPath as agview_certPath,
       s.smnswr_scan_TrustedRootCA_JKS as agview_TrustedRootCA_JKS,
       s.smnswr_scan_TrustedPublishers_P12 as agview_TrustedPublishers_P12,
       s.smnswr_scan_IntermediateCA_KDB as agview_IntermediateCA_KDB,
       s.smnswr_scan_ThirdPartyCA_Cert as agview_ThirdPartyCA_Cert,
       s.smnswr_scan_SingleCerts as agview_SingleCerts,
       s.smnswr_scan_Frequency as agview_Frequency,
       s.smnswr_scan_NextRun as agview_NextRun,
       s.smnswr_scan_RunNow as agview_RunNow
from smnswr_scanlist s
join smnswr_agent a on a.smnswr_agent_GUID = s.smnswr_scan_AgentID;
