CREATE TABLE Application (
	TheKey VARCHAR(100) NOT NULL PRIMARY KEY,
	Value VARCHAR(1000)
)
--TABLESEP
CREATE TABLE profile (
	ProfileId BIGINT NOT NULL GENERATED ALWAYS AS IDENTITY (START WITH 1, INCREMENT BY 1) PRIMARY KEY,
	UserHash VARCHAR(100),
	Alias VARCHAR(100),
	LastSuccess DATE,
	DownloadSuccessCount INTEGER,
	SavedUsername VARCHAR(100),
	AssistantMode SMALLINT,
	DataSource VARCHAR(20),
	EmployerReference VARCHAR(50),
	ActionBeforeDate DATE
)
--TABLESEP
CREATE TABLE employer_ref (
	ProfileId BIGINT NOT NULL,
	EmployerReference VARCHAR(50) NOT NULL,
	EmployerName VARCHAR(255),
	FirstSeen DATE,
	PRIMARY KEY (ProfileId, EmployerReference)
)
--TABLESEP
CREATE TABLE notice (
	ProfileId BIGINT NOT NULL,
	SequenceNumber BIGINT NOT NULL,
	NoticeType VARCHAR(10) NOT NULL,
	IssueDate DATE,
	EffectiveDate DATE,
	TaxYearEnd INTEGER,
	FormType VARCHAR(20),
	NINO VARCHAR(20),
	WorksNumber VARCHAR(255),
	Surname VARCHAR(255),
	Forename VARCHAR(255),
	EmployerReference VARCHAR(50),
	Comment VARCHAR(1000),
	Actioned SMALLINT,
	LastModified BIGINT,
	UpdatedSinceMarker SMALLINT,
	StartStopDate DATE,
	CorrelationId VARCHAR(100),
	NINOProvided VARCHAR(20),
	NINOToUse VARCHAR(20),
	PRIMARY KEY (ProfileId, SequenceNumber, NoticeType)
)
--TABLESEP
CREATE TABLE notice_data (
	ProfileId BIGINT NOT NULL,
	SequenceNumber BIGINT NOT NULL,
	NoticeType VARCHAR(10) NOT NULL,
	XMLData CLOB,
	PRIMARY KEY (ProfileId, SequenceNumber, NoticeType)
)
